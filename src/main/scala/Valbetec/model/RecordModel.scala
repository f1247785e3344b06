/*
 * Defines record schemas made of named integer, boolean or enumeration fields, and immutable
 * record values checked against them. The field builders and RecordSchema.apply validate names and
 * enumeration cases, and the schema indexes its fields by name. RecordValue.from checks a
 * name-to-value map for missing, unknown and mistyped fields, then stores the values in schema
 * field order. RecordValue.apply and fromOrdered reuse that check but throw instead. Record
 * equality and the identity codec compare schemas by reference, so two schemas with identical
 * contents are treated as different.
 */
package Valbetec.model

/** The kind of value a record field holds. */
enum RecordFieldSort:
  case Integer
  case Boolean
  case Enumeration(cases: Vector[String])

/** A named, typed field in a character trait schema. */
final case class RecordField private (name: String, sort: RecordFieldSort)

object RecordField:
  def integer(name: String): RecordField = RecordField(name, RecordFieldSort.Integer)
  def boolean(name: String): RecordField = RecordField(name, RecordFieldSort.Boolean)

  /**
   * The case list must be non-empty, have no repeats and contain no empty names. For example,
   * Seq("a", "a") fails the second check.
   */
  def enumeration(name: String, cases: Seq[String]): RecordField =
    val values = cases.toVector
    require(values.nonEmpty, s"Enumeration field '$name' must contain at least one case")
    require(values.distinct.size == values.size, s"Enumeration field '$name' contains duplicate cases")
    require(values.forall(_.nonEmpty), s"Enumeration field '$name' contains an empty case name")
    RecordField(name, RecordFieldSort.Enumeration(values))

/** Ordered trait schema preserving field declarations and rejecting duplicates. */
final class RecordSchema private (val name: String, val fields: Vector[RecordField]):
  /**
   * Field names are unique because RecordSchema.apply rejects duplicates, so building this map
   * drops no field.
   */
  private val fieldsByName: Map[String, RecordField] = fields.iterator.map(f => f.name -> f).toMap

  def field(name: String): Option[RecordField] = fieldsByName.get(name)

  def requireField(name: String): RecordField =
    fieldsByName.getOrElse(
      name,
      throw new IllegalArgumentException(
        s"Record schema '${this.name}' has no field named '$name'"
      )
    )

  override def toString: String = s"RecordSchema($name, ${fields.mkString("[", ", ", "]")})"

object RecordSchema:
  def apply(name: String, fields: Seq[RecordField]): RecordSchema =
    require(name.nonEmpty, "A record schema must have a non-empty name")
    require(fields.nonEmpty, s"Record schema '$name' must contain at least one field")

    // Counts how often each name appears. For names a, b, a the counts are a -> 2 and b -> 1, so
    // only "a" is kept. Sorting keeps the error message in a stable order.
    val duplicateNames = fields
      .groupMapReduce(_.name)(_ => 1)(_ + _)
      .collect { case (fieldName, count) if count > 1 => fieldName }
      .toSeq
      .sorted

    require(
      duplicateNames.isEmpty,
      s"Record schema '$name' contains duplicate fields: ${duplicateNames.mkString(", ")}"
    )

    // Runs the same enumeration checks as RecordField.enumeration. It also rejects empty field
    // names, which the integer and boolean builders do not check.
    fields.foreach: field =>
      require(field.name.nonEmpty, s"Record schema '$name' contains a field with an empty name")
      field.sort match
        case RecordFieldSort.Enumeration(cases) =>
          require(cases.nonEmpty, s"Enumeration field '${field.name}' must contain at least one case")
          require(cases.distinct.size == cases.size, s"Enumeration field '${field.name}' contains duplicate cases")
          require(cases.forall(_.nonEmpty), s"Enumeration field '${field.name}' contains an empty case name")
        case _ => ()

    new RecordSchema(name, fields.toVector)

  def apply(name: String, first: RecordField, rest: RecordField*): RecordSchema =
    apply(name, first +: rest)

enum RecordFieldValue:
  case IntValue(value: Int)
  case BoolValue(value: Boolean)

  /** The name of the enumeration case selected by this value. */
  case EnumValue(caseName: String)

/** Complete, immutable value for a character trait record. */
final class RecordValue private (val schema: RecordSchema, private val orderedValues: Vector[RecordFieldValue]):
  /**
   * Pairs the field at each position with the value at the same position. This relies on
   * orderedValues matching schema.fields in length and order, which from builds directly and
   * fromOrdered checks.
   */
  private val valuesByName: Map[String, RecordFieldValue] =
    schema.fields.iterator.map(_.name).zip(orderedValues).toMap

  def field(name: String): Option[RecordFieldValue] = valuesByName.get(name)

  /**
   * Returns None both when the field is absent and when it holds a different kind of value. For
   * example, calling int on a boolean field gives None.
   */
  def int(name: String): Option[Int] =
    field(name).collect { case RecordFieldValue.IntValue(value) => value }

  def boolean(name: String): Option[Boolean] =
    field(name).collect { case RecordFieldValue.BoolValue(value) => value }

  def enumeration(name: String): Option[String] =
    field(name).collect { case RecordFieldValue.EnumValue(value) => value }

  def toMap: Map[String, RecordFieldValue] = valuesByName

  override def equals(other: Any): Boolean = other match
    // Schemas are compared with eq, so records over two separately built but identical schemas are
    // never equal.
    case that: RecordValue => (schema eq that.schema) && orderedValues == that.orderedValues
    case _ => false

  /**
   * Uses the schema's identity hash so that it agrees with the reference comparison in equals.
   */
  override def hashCode(): Int = 31 * System.identityHashCode(schema) + orderedValues.hashCode

  override def toString: String =
    val body = schema.fields.iterator
      .map(_.name)
      .zip(orderedValues)
      .map((fieldName, value) => s"$fieldName=$value")
      .mkString(", ")
    s"${schema.name}($body)"

object RecordValue:
  /** Builds a validated record value, reporting the first schema violation as an exception. */
  def apply(schema: RecordSchema, values: Map[String, RecordFieldValue]): RecordValue =
    from(schema, values).fold(message => throw new IllegalArgumentException(message), identity)

  /** Builds a validated record value without throwing for ordinary schema violations. */
  def from(schema: RecordSchema, values: Map[String, RecordFieldValue]): Either[String, RecordValue] =
    // Missing fields are reported before unknown ones. For a schema {a, b} and values {a, c}, only
    // the missing b is reported.
    val expected = schema.fields.iterator.map(_.name).toSet
    val missing = expected -- values.keySet
    val extra = values.keySet -- expected

    if missing.nonEmpty then
      Left(s"Record value for '${schema.name}' is missing fields: ${missing.toSeq.sorted.mkString(", ")}")
    else if extra.nonEmpty then
      Left(s"Record value for '${schema.name}' has unknown fields: ${extra.toSeq.sorted.mkString(", ")}")
    else
      // The lookup cannot fail here because every expected name is present. collectFirst reports
      // only the first mismatch in schema order.
      val ordered = schema.fields.map(field => values(field.name))
      schema.fields.iterator.zip(ordered).collectFirst {
        case (field, value) if !valueMatches(field, value) =>
          s"Field '${field.name}' expects ${field.sort}, but received $value"
      } match
        case Some(error) => Left(error)
        case None => Right(new RecordValue(schema, ordered))

  private[Valbetec] def fromOrdered(schema: RecordSchema, values: Vector[RecordFieldValue]): RecordValue =
    // Values are matched to fields by position and then passed through the full apply check. A
    // kind mismatch therefore still throws IllegalArgumentException.
    require(
      values.size == schema.fields.size,
      s"Expected ${schema.fields.size} values for '${schema.name}', received ${values.size}"
    )
    val asMap = schema.fields.iterator.map(_.name).zip(values).toMap
    apply(schema, asMap)

  private def valueMatches(field: RecordField, value: RecordFieldValue): Boolean =
    (field.sort, value) match
      case (RecordFieldSort.Integer, RecordFieldValue.IntValue(_)) => true
      case (RecordFieldSort.Boolean, RecordFieldValue.BoolValue(_)) => true
      // An enum value must exactly match one of the field's case names. With cases Vector("x",
      // "y"), EnumValue("z") is rejected.
      case (RecordFieldSort.Enumeration(cases), RecordFieldValue.EnumValue(value)) => cases.contains(value)
      case _ => false

/** A two-way bridge between a typed character and a schema-validated record value. */
trait RecordCodec[Character]:
  def encode(character: Character): RecordValue
  def decode(value: RecordValue): Character

object RecordCodec:
  def apply[Character](
      encoder: Character => RecordValue,
      decoder: RecordValue => Character
  ): RecordCodec[Character] =
    new RecordCodec[Character]:
      def encode(character: Character): RecordValue = encoder(character)
      def decode(value: RecordValue): Character = decoder(value)

  /** A codec passing record values of the given schema through unchanged. */
  def identity(schema: RecordSchema): RecordCodec[RecordValue] =
    // Both directions apply the same reference check, so a value built from any other schema
    // object throws.
    RecordCodec[RecordValue](
      encoder = value =>
        if value.schema eq schema then value
        else throw new IllegalArgumentException(
          s"Record value belongs to '${value.schema.name}', expected '${schema.name}'"
        ),
      decoder = value =>
        if value.schema eq schema then value
        else throw new IllegalArgumentException(
          s"Record value belongs to '${value.schema.name}', expected '${schema.name}'"
        )
    )
