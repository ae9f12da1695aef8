/*
 * Pairs a custom event field with a mapping section that may be null.
 */
package app.cloudbridge

data class SectionCustomEventFieldMapping(
    val section: MappingSection?,
    val field: CustomEventField
)
