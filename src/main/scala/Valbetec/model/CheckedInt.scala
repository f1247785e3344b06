/*
 * Wraps 32-bit addition and subtraction so that overflow gives None, or, in the throwing variants,
 * an ArithmeticException whose message names the caller's context.
 */
package Valbetec.model

private[Valbetec] object CheckedInt:
  def add(left: Int, right: Int): Option[Int] =
    try Some(Math.addExact(left, right))
    catch case _: ArithmeticException => None

  def subtract(left: Int, right: Int): Option[Int] =
    try Some(Math.subtractExact(left, right))
    catch case _: ArithmeticException => None

  /**
   * The context is by-name, so its string is built only when the sum overflows.
   */
  def addOrThrow(left: Int, right: Int, context: => String): Int =
    orThrow(add(left, right), context)

  def subtractOrThrow(left: Int, right: Int, context: => String): Int =
    orThrow(subtract(left, right), context)

  private def orThrow(result: Option[Int], context: => String): Int =
    result.getOrElse(
      throw new ArithmeticException(s"32-bit integer overflow while $context")
    )
end CheckedInt
