package Valbetec.spi

/** An accepted concrete symbolic run, stored as input symbols plus an
  * environment of parameter values.
  */
final case class RunModel[Character, ParamValue](
  /** Input symbols. */
  symbols: Vector[Character],
  /** Environment of parameter values. */
  environment: ParamValue,
)
