package com.pelvofen.codebook

case class RecordAttributes(attributes: Map[String, Set[OptionParam]] = Map.empty) {

    /** Merges the current RecordAttributes instance with another one. If any key exists in both instances, their values are combined.
      *
      * @param other
      *   the other RecordAttributes instance to merge with
      * @return
      *   a new RecordAttributes instance after merging
      */
    def merge(other: RecordAttributes): RecordAttributes = {
        // Concatenating sequences keeps both entries for a shared key, where map ++ would keep
        // only the right-hand one.
        val merged  = this.attributes.toSeq ++ other.attributes.toSeq
        val grouped = merged.groupBy(_._1)
        // Example: {mongo -> {a}} merged with {mongo -> {b}, circe -> {}} gives {mongo -> {a, b},
        // circe -> {}}.
        RecordAttributes(grouped.mapValues(_.flatMap(_._2).toSet).toMap)
    }

    /** Checks if the attributes map is empty.
      *
      * @return
      *   true if the attributes map is empty, false otherwise
      */
    def isEmpty: Boolean = attributes.isEmpty

    /** Checks if the attributes map contains the specified record type.
      *
      * @param recordType
      *   the record type to check for
      * @return
      *   true if the attributes map contains the record type, false otherwise
      */
    def contains(recordType: String): Boolean = attributes.contains(recordType)

    /** Retrieves the set of OptionParams associated with the specified key.
      *
      * @param key
      *   the key to look up
      * @return
      *   an optional set of OptionParams associated with the key
      */
    def get(key: String): Option[Set[OptionParam]] = attributes.get(key)

    /** Checks if the given key exists in the attributes.
      *
      * @param key
      *   the key to check
      * @return
      *   true if the key exists, false otherwise
      */
    def hasKey(key: String): Boolean = attributes.contains(key)

    /** Returns the keys of the attributes map.
      *
      * @return
      *   an iterable of keys
      */
    def keys: Iterable[String] = attributes.keys

    /** Adds a key with an empty set of OptionParams to the attributes map.
      *
      * @param key
      *   the key to add
      * @return
      *   a new RecordAttributes instance with the added key, or the current instance if the key already exists
      */
    def addKey(key: String): RecordAttributes = {
        // Returning this keeps params already stored under the key; adding an empty set still
        // makes contains true for it.
        if (hasKey(key)) this
        else RecordAttributes(attributes + (key -> Set.empty[OptionParam]))
    }
}
