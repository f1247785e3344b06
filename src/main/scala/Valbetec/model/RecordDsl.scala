/*
 * Builds guard formulas over record fields for an automaton theory. Each wrapper type holds a
 * java_smt formula together with the RecordTheoryApi that created it. Every operator on a wrapper
 * hands the work back to that owner, which builds the formula and returns a new wrapper.
 * Enumeration fields stand for case names by their position in the cases vector. Guards also carry
 * a scope, which takes part in their equality.
 */
package Valbetec.model

import Valbetec.spi.{
  AutomatonTheory,
  FreshParameterCapability,
  NamedVariable
}
import org.sosy_lab.java_smt.api.BooleanFormula
import org.sosy_lab.java_smt.api.NumeralFormula.IntegerFormula

/**
 * Tags the variables a guard's formula ranges over. Two guards with the same formula but different
 * scopes are unequal and usually hash differently.
 */
private[Valbetec] enum RecordGuardScope:
  case Current
  case Local(step: Int)
  case Ground

/** Encoded guard formula together with the scope of its variables.
  */
final class RecordGuard[Character] private[Valbetec] (
    private[Valbetec] val owner: RecordTheoryApi[Character],
    private[Valbetec] val formula: BooleanFormula,
    private[Valbetec] val scope: RecordGuardScope
):
  def formulaText: String = owner.renderFormula(formula)

  /**
   * The owner is compared by reference, so guards with equal formulas still differ if two separate
   * theory instances built them. The formula and scope are compared with ordinary equality.
   */
  override def equals(other: Any): Boolean = other match
    case that: RecordGuard[?] =>
      (owner eq that.owner) &&
        formula == that.formula &&
        scope == that.scope
    case _ =>
      false

  /**
   * Uses identityHashCode for the owner to match the reference comparison in equals, so equal
   * guards always get equal hashes.
   */
  override def hashCode(): Int =
    31 * (31 * System.identityHashCode(owner) + formula.hashCode()) + scope.hashCode()

  /**
   * Rendering goes through the owner, so the text follows that theory's formatting.
   */
  override def toString: String = formulaText

/** Integer field value or arithmetic expression.
  */
final class RecordIntegerExpr[Character] private[Valbetec] (
    private[Valbetec] val owner: RecordTheoryApi[Character],
    private[Valbetec] val formula: IntegerFormula
):
  /** Adds a constant offset, for example `x + 1`. */
  def plus(offset: Int): RecordIntegerExpr[Character] =
    // The owner builds the sum and returns a new expression, so the receiver is left unchanged.
    owner.integerPlus(this, offset)

  def equalTo(other: RecordIntegerExpr[Character]): RecordGuard[Character] =
    owner.integerEqual(this, other)
  /**
   * Each Int overload first wraps the number with integerConstant and then calls the expression
   * overload. For example, x.equalTo(3) becomes x.equalTo(integerConstant(3)).
   */
  def equalTo(value: Int): RecordGuard[Character] =
    equalTo(owner.integerConstant(value))

  def lessThan(other: RecordIntegerExpr[Character]): RecordGuard[Character] =
    owner.integerLessThan(this, other)
  def lessThan(value: Int): RecordGuard[Character] =
    lessThan(owner.integerConstant(value))

  def lessOrEqual(other: RecordIntegerExpr[Character]): RecordGuard[Character] =
    owner.integerLessOrEqual(this, other)
  def lessOrEqual(value: Int): RecordGuard[Character] =
    lessOrEqual(owner.integerConstant(value))

  def greaterThan(other: RecordIntegerExpr[Character]): RecordGuard[Character] =
    owner.integerGreaterThan(this, other)
  def greaterThan(value: Int): RecordGuard[Character] =
    greaterThan(owner.integerConstant(value))

  def greaterOrEqual(
      other: RecordIntegerExpr[Character]
  ): RecordGuard[Character] =
    owner.integerGreaterOrEqual(this, other)
  def greaterOrEqual(value: Int): RecordGuard[Character] =
    greaterOrEqual(owner.integerConstant(value))

final class RecordBooleanExpr[Character] private[Valbetec] (
    private[Valbetec] val owner: RecordTheoryApi[Character],
    private[Valbetec] val formula: BooleanFormula
):
  /**
   * isTrue and isFalse are shortcuts for is(true) and is(false). All three go through the owner's
   * booleanValue.
   */
  def is(value: Boolean): RecordGuard[Character] =
    owner.booleanValue(this, value)

  def isTrue: RecordGuard[Character] = is(true)
  def isFalse: RecordGuard[Character] = is(false)

  def equivalentTo(other: RecordBooleanExpr[Character]): RecordGuard[Character] =
    owner.booleanEquivalent(this, other)

final class RecordEnumerationField[Character] private[Valbetec] (
    private[Valbetec] val owner: RecordTheoryApi[Character],
    val name: String,
    val cases: Vector[String],
    private[Valbetec] val formula: IntegerFormula
):
  /**
   * The ordinal is the case's index in cases. With cases Vector("red", "green"), is("green")
   * passes ordinal 1 to enumerationValue. If a name appears more than once, indexOf picks its
   * first position. An unknown name fails require with IllegalArgumentException.
   */
  def is(caseName: String): RecordGuard[Character] =
    val ordinal = cases.indexOf(caseName)
    require(
      ordinal >= 0,
      s"Enumeration field '$name' has no case named '$caseName'"
    )
    owner.enumerationValue(this, ordinal)

  /**
   * Calls is before negating, so an unknown case name throws here too, before any negation is
   * built.
   */
  def isNot(caseName: String): RecordGuard[Character] =
    owner.not(is(caseName))

  /**
   * Duplicates are removed first, so Seq("a", "a") gives a single disjunct. Every name is checked
   * before any guard is built. An empty input calls any with no arguments, so the result then
   * depends on the owner's implementation.
   */
  def oneOf(caseNames: Iterable[String]): RecordGuard[Character] =
    val names = caseNames.toVector.distinct
    names.foreach { caseName =>
      require(
        cases.contains(caseName),
        s"Enumeration field '$name' has no case named '$caseName'"
      )
    }
    owner.any(names.map(is)*)

/** Record-specific factory operations.
  */
private[Valbetec] trait RecordTheoryApi[Character]
    extends AutomatonTheory[RecordGuard[Character], Character, Assignment[Int]]
    with FreshParameterCapability[RecordGuard[Character]]:
  val schema: RecordSchema

  def integerField(name: String): RecordIntegerExpr[Character]

  def booleanField(name: String): RecordBooleanExpr[Character]

  def enumerationField(name: String): RecordEnumerationField[Character]

  private[Valbetec] def renderFormula(
      formula: BooleanFormula
  ): String

  def parameter(variable: NamedVariable): RecordIntegerExpr[Character]

  /** Returns an integer constant as a symbolic expression. */
  def integerConstant(value: Int): RecordIntegerExpr[Character]

  /** Conjunction of the argument guards.
    */
  def all(guards: RecordGuard[Character]*): RecordGuard[Character]

  /** Disjunction of the argument guards.
    */
  def any(guards: RecordGuard[Character]*): RecordGuard[Character]

  /** Negation of the given guard.
    */
  def not(guard: RecordGuard[Character]): RecordGuard[Character]

  /** Logical implication. */
  def implies(
      premise: RecordGuard[Character],
      conclusion: RecordGuard[Character]
  ): RecordGuard[Character]

  /**
   * These hooks back the operator methods of the wrapper classes above. Each one takes wrappers
   * from this theory and returns a new wrapper that this theory owns.
   */
  private[Valbetec] def integerPlus(
      expression: RecordIntegerExpr[Character],
      offset: Int
  ): RecordIntegerExpr[Character]

  private[Valbetec] def integerEqual(
      left: RecordIntegerExpr[Character],
      right: RecordIntegerExpr[Character]
  ): RecordGuard[Character]

  private[Valbetec] def integerLessThan(
      left: RecordIntegerExpr[Character],
      right: RecordIntegerExpr[Character]
  ): RecordGuard[Character]

  private[Valbetec] def integerLessOrEqual(
      left: RecordIntegerExpr[Character],
      right: RecordIntegerExpr[Character]
  ): RecordGuard[Character]

  private[Valbetec] def integerGreaterThan(
      left: RecordIntegerExpr[Character],
      right: RecordIntegerExpr[Character]
  ): RecordGuard[Character]

  private[Valbetec] def integerGreaterOrEqual(
      left: RecordIntegerExpr[Character],
      right: RecordIntegerExpr[Character]
  ): RecordGuard[Character]

  private[Valbetec] def booleanValue(
      expression: RecordBooleanExpr[Character],
      value: Boolean
  ): RecordGuard[Character]

  private[Valbetec] def booleanEquivalent(
      left: RecordBooleanExpr[Character],
      right: RecordBooleanExpr[Character]
  ): RecordGuard[Character]

  /**
   * Reached through RecordEnumerationField.is, which has already checked the ordinal against
   * field.cases, so it lies between zero and cases.size - 1.
   */
  private[Valbetec] def enumerationValue(
      field: RecordEnumerationField[Character],
      ordinal: Int
  ): RecordGuard[Character]
