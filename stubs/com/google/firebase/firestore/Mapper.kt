// Part of the Firestore stand-in (see FirebaseFirestore.kt): turns the app's objects into stored
// fields and back, as the real client does: through public getters (getX/isX) and public fields,
// skipping @Exclude, and back through setters or the fields behind the getters; nested objects and
// lists of objects; whole numbers stored as Long, others as Double.
package com.google.firebase.firestore

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

internal object Mapper {

    /**
     * Map keys of any type are stored through toString and arrays are stored as lists here,
     * whereas the real Firestore mapper rejects maps with non-String keys and arrays.
     */
    fun serialize(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is FieldValue, is FieldPath -> value
        is Int, is Long, is Short, is Byte -> (value as Number).toLong()
        is Number -> value.toDouble()
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associate { it.key.toString() to serialize(it.value) }
        is Iterable<*> -> value.map { serialize(it) }
        is Array<*> -> value.map { serialize(it) }
        else -> properties(value.javaClass).mapValues { (_, property) -> serialize(property.get(value)) }
    }

    @Suppress("UNCHECKED_CAST")
    fun asData(map: Map<*, *>) = map as Map<String, Any?>

    fun read(data: Map<String, Any?>, path: List<String>): Any? =
        path.fold(data as Any?) { current, key -> (current as? Map<*, *>)?.get(key) }

    /** A copy of data with value at path; a FieldValue there applies to what was there before. */
    fun write(data: Map<String, Any?>, path: List<String>, value: Any?): Map<String, Any?> {
        val copy = LinkedHashMap(data)
        val key = path.first()
        copy[key] = if (path.size == 1) {
            if (value is FieldValue) value.applyTo(data[key]) else resolve(value)
        } else {
            write((data[key] as? Map<*, *>)?.let { asData(it) } ?: emptyMap(), path.drop(1), value)
        }
        return copy
    }

    /** Merges fields into data, nested maps field by field; with an empty data, resolves FieldValues. */
    fun merge(data: Map<String, Any?>, fields: Any?): Map<String, Any?> =
        asData(fields as Map<*, *>).entries.fold(data) { merged, (key, value) ->
            when {
                value is Map<*, *> -> LinkedHashMap(merged).apply {
                    put(key, merge((merged[key] as? Map<*, *>)?.let { asData(it) } ?: emptyMap(), value))
                }
                else -> write(merged, listOf(key), value)
            }
        }

    private fun resolve(value: Any?): Any? = if (value is Map<*, *>) merge(emptyMap(), value) else value

    fun <T> toObject(data: Map<String, Any?>, type: Class<T>): T = convert(data, type) as T

    private fun convert(value: Any?, type: Type): Any? {
        if (value == null) return null
        if (type is ParameterizedType) {
            val raw = type.rawType as Class<*>
            return when {
                Map::class.java.isAssignableFrom(raw) ->
                    (value as Map<*, *>).mapValuesTo(LinkedHashMap()) { convert(it.value, type.actualTypeArguments[1]) }
                else -> (value as List<*>).mapTo(ArrayList()) { convert(it, type.actualTypeArguments[0]) }
            }
        }
        val target = type as Class<*>
        return when {
            target == Any::class.java -> value
            target == String::class.java -> value as String
            // Any Number is narrowed with toInt here, so a Long outside the Int range or a Double
            // is silently truncated, whereas the real Firestore mapper throws for both.
            target == Int::class.javaPrimitiveType || target == Int::class.javaObjectType -> (value as Number).toInt()
            target == Long::class.javaPrimitiveType || target == Long::class.javaObjectType -> (value as Number).toLong()
            target == Double::class.javaPrimitiveType || target == Double::class.javaObjectType -> (value as Number).toDouble()
            target == Float::class.javaPrimitiveType || target == Float::class.javaObjectType -> (value as Number).toFloat()
            target == Boolean::class.javaPrimitiveType || target == Boolean::class.javaObjectType -> value as Boolean
            List::class.java.isAssignableFrom(target) || Collection::class.java.isAssignableFrom(target) -> ArrayList(value as List<*>)
            Map::class.java.isAssignableFrom(target) -> LinkedHashMap(value as Map<*, *>)
            else -> {
                val instance = target.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
                val properties = properties(target)
                for ((key, fieldValue) in value as Map<*, *>) {
                    properties[key]?.takeIf { fieldValue != null }?.set(instance, convert(fieldValue, properties[key]!!.type))
                }
                instance
            }
        }
    }

    private class Property(val getter: Method?, val field: Field?, val setter: Method?) {
        val type: Type get() = setter?.genericParameterTypes?.get(0) ?: this.field?.genericType ?: getter!!.genericReturnType
        fun get(target: Any): Any? = if (getter != null) getter.invoke(target) else field!!.get(target)
        fun set(target: Any, value: Any?) {
            if (setter != null) setter.invoke(target, value) else field?.set(target, value)
        }
    }

    private fun properties(type: Class<*>): Map<String, Property> {
        val getters = type.methods.filter {
            it.parameterCount == 0 && !Modifier.isStatic(it.modifiers) && it.declaringClass != Any::class.java &&
                it.returnType != Void.TYPE && !it.isAnnotationPresent(Exclude::class.java) &&
                ((it.name.startsWith("get") && it.name.length > 3) || (it.name.startsWith("is") && it.name.length > 2))
        }.associateBy { it.name.removePrefix("get").removePrefix("is").replaceFirstChar(Char::lowercase) }
        val publicFields = type.fields.filter { !Modifier.isStatic(it.modifiers) && !it.isAnnotationPresent(Exclude::class.java) }
            .associateBy { it.name }
        return (getters.keys + publicFields.keys).associateWith { name ->
            val field = publicFields[name] ?: declaredField(type, name)
            val setter = type.methods.firstOrNull { it.name == "set" + name.replaceFirstChar(Char::uppercase) && it.parameterCount == 1 }
            Property(getters[name], field?.apply { isAccessible = true }, setter)
        }
    }

    private fun declaredField(type: Class<*>?, name: String): Field? = when (type) {
        null -> null
        else -> type.declaredFields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) } ?: declaredField(type.superclass, name)
    }
}
