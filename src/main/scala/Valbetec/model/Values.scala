package Valbetec.model

import Valbetec.spi.NamedVariable

/** Concrete scalar aliases. */
opaque type Char16 = Int

object Char16:
  inline val Max = 0xffff

  /** Attempts to wrap a Char16 value. */
  def from(value: Int): Option[Char16] =
    if value >= 0 && value <= Max then Some(value) else None

  /** Wraps a Char16 value or reports an explicit range error. */
  def unsafe(value: Int): Char16 =
    // Bounds are inclusive: 0 and 0xffff pass, while -1 and 0x10000 throw
    // IllegalArgumentException.
    require(value >= 0 && value <= Max, s"Outside [0,$Max]: $value")
    value

  /**
   * Gives the Int back; outside this file the opaque type hides it.
   */
  extension (character: Char16) def value: Int = character

/** Assignment of values keyed by named variable. */
final case class Assignment[T](values: Map[NamedVariable, T])
