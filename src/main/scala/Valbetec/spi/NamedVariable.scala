package Valbetec.spi

/** Identify a named parameter appearing in guard labels and output expressions. */
final case class NamedVariable(id: Int):
  /**
   * Prints as p followed by the id, so NamedVariable(3) renders as p3.
   */
  override def toString: String =
    s"p$id"
