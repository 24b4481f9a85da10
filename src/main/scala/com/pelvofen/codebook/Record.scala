/*
 * Decides whether a custom type, or any type in a definitions set, is a record of the mongo,
 * spanner or circe kind. Every check goes through isRecodTypeFor, and circe checks also accept
 * spanner.
 */
package com.pelvofen.codebook

object Record {

    val RECORD_MONGO = "mongo"
    val RECORD_SPANNER = "spanner"
    val RECORD_CIRCE = "circe"

    private def checkUseRecordType(definitions: ProtocolDefinitions, recordType: String): Boolean = {
        def checkCustomType(customType: CustomType) = isRecodTypeFor(customType, recordType)

        definitions.customTypes.values.exists(checkCustomType)
    }

    def checkUseMongoRecord(definitions: ProtocolDefinitions): Boolean = {
        checkUseRecordType(definitions, RECORD_MONGO)
    }

    def checkUseSpannerRecord(definitions: ProtocolDefinitions): Boolean = {
        checkUseRecordType(definitions, RECORD_SPANNER)
    }

    def checkUseCirceRecord(definitions: ProtocolDefinitions): Boolean = {
        // A spanner record in the set also counts as circe.
        checkUseRecordType(definitions, RECORD_CIRCE) || checkUseSpannerRecord(definitions)
    }

    def isRecodTypeFor(customType: CustomType, recordType: String): Boolean = {
        // Because && binds tighter than ||, the referenceFrom branch applies even to non-record
        // types. A non-record type used by a mongo record therefore counts as mongo too.
        customType.isRecord && (customType.recordAttributes.contains(recordType)
            || customType.parent.exists(p => isRecodTypeFor(p, recordType))) ||
            customType.referenceFrom.exists(r => isRecodTypeFor(r, recordType))
    }

    def isMongoRecord(customType: CustomType): Boolean = {
        isRecodTypeFor(customType, RECORD_MONGO)
    }

    def isSpannerRecord(customType: CustomType): Boolean = {
        isRecodTypeFor(customType, RECORD_SPANNER)
    }

    def isCirceRecord(customType: CustomType): Boolean = {
        isRecodTypeFor(customType, RECORD_CIRCE) || isRecodTypeFor(customType, RECORD_SPANNER)
    }

}
