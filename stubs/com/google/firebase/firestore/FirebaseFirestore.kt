// Stand-in for Cloud Firestore's Android client (com.google.firebase:firebase-firestore), which the
// registry does not serve and whose server is not here: a small in-memory database with the members
// the app calls. Writes apply at once and all or nothing; tasks are play-services-tasks' own, and
// results and snapshot events reach the app's listeners on the main thread, as the real client's do.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseFirestore private constructor() {
    internal var documents: Map<String, Map<String, Any?>> = emptyMap()
    private val watches = mutableListOf<Watch>()

    fun collection(path: String) = CollectionReference(this, path)

    fun document(path: String) = DocumentReference(this, path)

    fun batch() = WriteBatch(this)

    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = complete {
        // This stub runs the function once, at once, with no retry and no ordering check, whereas
        // Firestore may run it several times on contention and requires every read before any
        // write.
        val transaction = Transaction(this)
        val result = function.apply(transaction)
        transaction.batch.apply()
        result
    }

    /** Empties the database and drops its listeners. */
    fun clearPersistence(): Task<Void> = complete {
        // Firestore clears only the device's cached data, never the server's, and fails unless the
        // instance is terminated or not yet started; this stub wipes all documents and listeners
        // at once.
        synchronized(this) { documents = emptyMap(); watches.clear() }
        null
    }

    /** Applies writes to a copy of the database and keeps the copy only if every one succeeds. */
    internal fun write(writes: List<(MutableMap<String, Map<String, Any?>>) -> Unit>) {
        synchronized(this) {
            val copy = HashMap(documents)
            writes.forEach { it(copy) }
            documents = copy
            watches.forEach { it.check() }
        }
    }

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    internal fun watch(watch: Watch): ListenerRegistration {
        synchronized(this) { watches.add(watch); watch.check() }
        return ListenerRegistration { synchronized(this) { watches.remove(watch) } }
    }

    internal abstract class Watch {
        private var started = false
        private var last: Any? = null

        abstract fun state(): Any?
        abstract fun event(previous: Any?, current: Any?)

        fun check() {
            val current = state()
            if (started && current == last) return
            val previous = if (started) last else NONE
            started = true
            last = current
            main.post { event(previous, current) }
        }
    }

    companion object {
        internal val NONE = Any()
        internal val main by lazy { Handler(Looper.getMainLooper()) }
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance

        /**
         * Gives 20 hexadecimal characters, where Firestore's automatic ids use 20 letters and
         * digits.
         */
        internal fun newId() = UUID.randomUUID().toString().replace("-", "").substring(0, 20)

        /** Runs the work now; its result or failure completes the task that is returned. */
        internal fun <T> complete(work: () -> T?): Task<T> {
            val source = TaskCompletionSource<T>()
            try {
                source.setResult(work())
            } catch (e: Exception) {
                source.setException(e)
            }
            return source.task
        }
    }
}

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { ABORTED, INVALID_ARGUMENT, NOT_FOUND }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude

class SetOptions private constructor(internal val merge: Boolean, internal val fields: List<FieldPath>?) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(true, null)

        @JvmStatic
        fun mergeFields(vararg fields: String) = SetOptions(true, fields.map { FieldPath.fromDotted(it) })
    }
}

class FieldPath private constructor(internal val segments: List<String>) {
    override fun equals(other: Any?) = other is FieldPath && other.segments == segments
    override fun hashCode() = segments.hashCode()

    companion object {
        private val DOCUMENT_ID = FieldPath(listOf("__name__"))

        @JvmStatic
        fun of(vararg names: String) = FieldPath(names.toList())

        @JvmStatic
        fun documentId() = DOCUMENT_ID

        internal fun fromDotted(path: String) = FieldPath(path.split("."))
    }
}

abstract class FieldValue internal constructor() {
    internal abstract fun applyTo(current: Any?): Any?

    private class Increment(val by: Number) : FieldValue() {
        override fun applyTo(current: Any?): Any? = when {
            current is Long && by is Long -> current + by
            current is Number -> current.toDouble() + by.toDouble()
            else -> by
        }
    }

    private class ArrayUnion(val elements: List<Any?>) : FieldValue() {
        override fun applyTo(current: Any?): Any? {
            val list = ArrayList((current as? List<*>) ?: emptyList<Any?>())
            elements.forEach { if (it !in list) list.add(it) }
            return list
        }
    }

    companion object {
        @JvmStatic
        fun increment(by: Long): FieldValue = Increment(by)

        @JvmStatic
        fun increment(by: Double): FieldValue = Increment(by)

        @JvmStatic
        fun arrayUnion(vararg elements: Any?): FieldValue = ArrayUnion(elements.map { Mapper.serialize(it) })
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val order: List<Pair<FieldPath, Direction>> = emptyList(),
    private val notIn: List<Pair<FieldPath, List<Any?>>> = emptyList(),
    private val limit: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = orderBy(FieldPath.fromDotted(field), direction)

    fun orderBy(field: FieldPath, direction: Direction = Direction.ASCENDING) =
        Query(firestore, path, order + (field to direction), notIn, limit)

    /**
     * Firestore rejects an empty list or a second not-in filter with an IllegalArgumentException;
     * this stub accepts both, and an empty list then only drops documents that lack the field.
     */
    fun whereNotIn(field: String, values: List<Any?>) =
        Query(firestore, path, order, notIn + (FieldPath.fromDotted(field) to values.map { Mapper.serialize(it) }), limit)

    /**
     * A limit of zero gives an empty result here, where Firestore throws IllegalArgumentException
     * for any limit below one.
     */
    fun limit(limit: Long) = Query(firestore, path, order, notIn, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(this, run(), emptyList()))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch(object : FirebaseFirestore.Watch() {
            override fun state() = run()

            @Suppress("UNCHECKED_CAST")
            override fun event(previous: Any?, current: Any?) {
                val before = (previous as? List<Pair<String, Map<String, Any?>>>)?.toMap() ?: emptyMap()
                val after = current as List<Pair<String, Map<String, Any?>>>
                val changes = before.keys.filter { key -> after.none { it.first == key } }
                    .map { DocumentChange(DocumentChange.Type.REMOVED, snapshot(it, before[it]!!)) } +
                    after.filter { before[it.first] != it.second }.map {
                        val type = if (it.first in before) DocumentChange.Type.MODIFIED else DocumentChange.Type.ADDED
                        DocumentChange(type, snapshot(it.first, it.second))
                    }
                listener.onEvent(QuerySnapshot(this@Query, after, changes), null)
            }
        })

    private fun snapshot(path: String, data: Map<String, Any?>) = QueryDocumentSnapshot(DocumentReference(firestore, path), data)

    /** The documents directly in this collection that pass the filters, in order, as (path, data). */
    internal fun run(): List<Pair<String, Map<String, Any?>>> {
        val all = synchronized(firestore) { firestore.documents }
        var found = all.filter { it.key.substringBeforeLast('/') == path }.toList()
        for ((field, values) in notIn) {
            found = found.filter { field.segments in it.second.keyPaths() && value(it, field) !in values }
        }
        for ((field, _) in order) {
            if (field != FieldPath.documentId()) found = found.filter { field.segments in it.second.keyPaths() }
        }
        val comparator = order.map { (field, direction) ->
            val ascending = Comparator<Pair<String, Map<String, Any?>>> { a, b -> compareValues(value(a, field), value(b, field)) }
            if (direction == Direction.ASCENDING) ascending else ascending.reversed()
        }.fold(Comparator<Pair<String, Map<String, Any?>>> { _, _ -> 0 }) { all, next -> all.then(next) }
        // Ties are broken by ascending document path here, whereas Firestore orders ties by
        // document name in the direction of the last orderBy.
        return found.sortedWith(comparator.then(compareBy { it.first })).take(minOf(limit, Int.MAX_VALUE.toLong()).toInt())
    }

    private fun value(document: Pair<String, Map<String, Any?>>, field: FieldPath): Any? =
        if (field == FieldPath.documentId()) document.first.substringAfterLast('/') else Mapper.read(document.second, field.segments)

    private fun Map<String, Any?>.keyPaths(): Set<List<String>> = entries.flatMap { (key, value) ->
        listOf(listOf(key)) + ((value as? Map<*, *>)?.let { Mapper.asData(it).keyPaths().map { path -> listOf(key) + path } } ?: emptyList())
    }.toSet()

    private fun compareValues(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        else -> rank(a).compareTo(rank(b))
    }

    private fun rank(value: Any?) = when (value) {
        null -> 0; is Boolean -> 1; is Number -> 2; is String -> 3; is List<*> -> 4; else -> 5
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    val id: String get() = path.substringAfterLast('/')

    fun document(): DocumentReference = document(FirebaseFirestore.newId())

    fun document(id: String) = DocumentReference(firestore, "$path/$id")
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(firestore, "$path/$name")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(path)))

    fun set(data: Any): Task<Void> = commit { it.set(this, data) }

    fun set(data: Any, options: SetOptions): Task<Void> = commit { it.set(this, data, options) }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        commit { it.update(this, field, value, *moreFieldsAndValues) }

    fun update(field: FieldPath, value: Any?): Task<Void> = commit { it.update(this, mapOf(field to value)) }

    fun update(data: Map<String, Any?>): Task<Void> = commit { it.update(this, data) }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch(object : FirebaseFirestore.Watch() {
            override fun state() = firestore.read(path)

            @Suppress("UNCHECKED_CAST")
            override fun event(previous: Any?, current: Any?) =
                listener.onEvent(DocumentSnapshot(this@DocumentReference, current as Map<String, Any?>?), null)
        })

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()

    private fun commit(write: (WriteBatch) -> Unit): Task<Void> = WriteBatch(firestore).also(write).commit()
}

open class DocumentSnapshot internal constructor(val reference: DocumentReference, private val stored: Map<String, Any?>?) {
    val id: String get() = reference.id

    val data: Map<String, Any?>? get() = stored

    fun exists() = stored != null

    fun get(field: String): Any? = stored?.let { Mapper.read(it, field.split(".")) }

    /**
     * A non-numeric value gives null in this stub, where Firestore's getLong throws a
     * RuntimeException.
     */
    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()

    /**
     * Likewise a non-string value gives null here, where Firestore throws.
     */
    fun getString(field: String): String? = get(field) as? String

    open fun <T> toObject(valueType: Class<T>): T? = stored?.let { Mapper.toObject(it, valueType) }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, stored: Map<String, Any?>) :
    DocumentSnapshot(reference, stored) {
    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}

inline fun <reified T : Any> DocumentSnapshot.toObject(): T? = toObject(T::class.java)

inline fun <reified T : Any> QueryDocumentSnapshot.toObject(): T = toObject(T::class.java)

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class QuerySnapshot internal constructor(
    val query: Query,
    found: List<Pair<String, Map<String, Any?>>>,
    val documentChanges: List<DocumentChange>,
) : Iterable<QueryDocumentSnapshot> {
    val documents: List<QueryDocumentSnapshot> =
        found.map { QueryDocumentSnapshot(DocumentReference(query.firestore, it.first), it.second) }

    val isEmpty: Boolean get() = documents.isEmpty()

    fun size() = documents.size

    override fun iterator() = documents.iterator()
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<(MutableMap<String, Map<String, Any?>>) -> Unit>()

    fun set(document: DocumentReference, data: Any) = set(document, data, null)

    fun set(document: DocumentReference, data: Any, options: SetOptions?): WriteBatch {
        val fields = Mapper.asData(Mapper.serialize(data) as Map<*, *>)
        writes.add { documents ->
            val current = documents[document.path]
            documents[document.path] = when {
                options == null -> Mapper.merge(emptyMap(), fields)
                options.fields == null -> Mapper.merge(current ?: emptyMap(), fields)
                else -> options.fields.fold(current ?: emptyMap()) { doc, field ->
                    Mapper.write(doc, field.segments, Mapper.read(fields, field.segments))
                }
            }
        }
        return this
    }

    fun update(document: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): WriteBatch {
        val pairs = listOf(field, value, *moreFieldsAndValues).chunked(2).associate { it[0] as String to it[1] }
        return update(document, pairs)
    }

    fun update(document: DocumentReference, data: Map<*, Any?>): WriteBatch {
        val paths = data.map { (key, value) ->
            (if (key is FieldPath) key.segments else (key as String).split(".")) to Mapper.serialize(value)
        }
        writes.add { documents ->
            val current = documents[document.path]
                ?: throw FirebaseFirestoreException("No document to update: ${document.path}", FirebaseFirestoreException.Code.NOT_FOUND)
            documents[document.path] = paths.fold(current) { doc, (path, value) -> Mapper.write(doc, path, value) }
        }
        return this
    }

    fun commit(): Task<Void> = FirebaseFirestore.complete { apply(); null }

    internal fun apply() = firestore.write(writes)
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val batch = WriteBatch(firestore)

    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }

    fun get(document: DocumentReference) = DocumentSnapshot(document, firestore.read(document.path))

    fun update(document: DocumentReference, field: String, value: Any?): Transaction {
        batch.update(document, field, value)
        return this
    }
}
