/*
 * Builds SMT guards over the fields of one record schema and supplies the label operations an
 * automaton layer needs: boolean algebra, parameter handling, emptiness checks and concrete
 * characters. Each guard carries a scope: Current uses the variables of the character being read,
 * Local(step) uses a renamed copy for one step, and Ground has no field variables at all. Every
 * guard is built through ownedGuard, which adds range constraints for fields and integer
 * parameters, so those constraints travel with the formula. Characters enter through the codec
 * with a round-trip check in encoded. restrictToCharacter grounds a guard, freshenCurrent moves it
 * to a step, and decodeStep turns a solver model back into a character for the path solver.
 */
package Valbetec.internal.theories

import Valbetec.model.{
  Assignment,
  RecordBooleanExpr,
  RecordCodec,
  RecordEnumerationField,
  RecordField,
  RecordFieldSort,
  RecordFieldValue,
  RecordGuard,
  RecordGuardScope,
  RecordIntegerExpr,
  RecordSchema,
  RecordTheoryApi,
  RecordValue
}
import Valbetec.internal.smt.{Context, Encoding}
import Valbetec.internal.solvers.RecordPathSolver
import Valbetec.spi.{NamedVariable, Solver}
import org.sosy_lab.java_smt.api.{BooleanFormula, Formula, Model}
import org.sosy_lab.java_smt.api.NumeralFormula.IntegerFormula

import scala.jdk.CollectionConverters.{MapHasAsJava, SeqHasAsJava}
import scala.util.Using

/**
 * Guards and expressions remember the instance that made them. Every operation compares that owner
 * by reference and rejects objects from another instance, even one with an equal schema.
 */
private[Valbetec] final class RecordTheory[Character](
    val schema: RecordSchema,
    val codec: RecordCodec[Character]
) extends RecordTheoryApi[Character] {
  /**
   * Each construction takes the next value of the companion's shared atomic counter, so no two
   * instances get the same id, even when built on different threads.
   */
  private val runtimeId     = RecordTheory.nextRuntimeId.getAndIncrement()
  /**
   * Including the runtime id keeps the variables of two instances apart in the shared Context,
   * even when their schema names normalise alike. Runtime 3 with schema "order item" gives
   * "__valbetec_record_3_order_item".
   */
  private val solverPrefix  = s"__valbetec_record_${runtimeId}_${normalizeIdentifier(schema.name)}"
  /**
   * Maps each field name to its position, and variable names use this position instead of the
   * name. With fields a and b, b's current variable ends in "_current_1". If two fields share a
   * name, toMap keeps the later index.
   */
  private val fieldIndex    =
    schema.fields.iterator.zipWithIndex.map { case (field, index) => field.name -> index }.toMap
  /**
   * Top and bottom also go through ownedGuard, so top is not the bare constant true: it still
   * carries the Current field range constraints.
   */
  override lazy val top: RecordGuard[Character] = ownedGuard(Context.bmgr.makeTrue(), RecordGuardScope.Current)
  override lazy val bottom: RecordGuard[Character] = ownedGuard(Context.bmgr.makeFalse(), RecordGuardScope.Current)

  /**
   * requireSort fails with IllegalArgumentException when the field is missing or has another sort.
   * The expression refers to the field's Current variable.
   */
  def integerField(name: String): RecordIntegerExpr[Character] = {
    val field = requireSort(name, RecordFieldSort.Integer)
    RecordIntegerExpr(this, currentInteger(field))
  }

  def booleanField(name: String): RecordBooleanExpr[Character] = {
    val field = requireSort(name, RecordFieldSort.Boolean)
    RecordBooleanExpr(this, currentBoolean(field))
  }

  /**
   * An enumeration field is stored as an integer ordinal, and the case list is handed to the field
   * so it can map case names to ordinals.
   */
  def enumerationField(name: String): RecordEnumerationField[Character] = {
    val field = schema.requireField(name)
    field.sort match {
      case RecordFieldSort.Enumeration(cases) =>
        RecordEnumerationField(this, field.name, cases, currentInteger(field))
      case sort                               =>
        throw new IllegalArgumentException(s"Record field '$name' has sort $sort, expected Enumeration")
    }
  }

  private[Valbetec] def renderFormula(formula: BooleanFormula): String =
    Encoding.prettifySolverText(formula.toString)

  /**
   * A parameter is a shared variable that does not depend on the guard's scope. Its Int range is
   * added later, by ownedGuard, once it appears in a guard.
   */
  def parameter(variable: NamedVariable): RecordIntegerExpr[Character] =
    RecordIntegerExpr(this, Encoding.parameter(variable))

  def integerConstant(value: Int): RecordIntegerExpr[Character] =
    RecordIntegerExpr(this, Context.imgr.makeNumber(value.toLong))

  /**
   * The scope of the result comes from commonScope. For example, Ground together with Local(2)
   * gives Local(2). The range constraints of the parts are conjoined again, which does not change
   * the meaning.
   */
  def all(guards: RecordGuard[Character]*): RecordGuard[Character] = {
    if guards.isEmpty then top
    else {
      val scope = commonScope(guards)
      ownedGuard(Context.bmgr.and(guards.map(_.formula).asJava), scope)
    }
  }

  /**
   * Each disjunct already includes its own range constraints. ownedGuard then also adds them
   * outside the disjunction.
   */
  def any(guards: RecordGuard[Character]*): RecordGuard[Character] = {
    if guards.isEmpty then bottom
    else {
      val scope = commonScope(guards)
      ownedGuard(Context.bmgr.or(guards.map(_.formula).asJava), scope)
    }
  }

  /**
   * The range constraints are added after the negation. As a result, not(top) is unsatisfiable:
   * the negated constraints clash with the fresh copy, so it does not accept out-of-range field
   * values.
   */
  def not(guard: RecordGuard[Character]): RecordGuard[Character] = {
    requireOwned(guard)
    ownedGuard(Context.bmgr.not(guard.formula), guard.scope)
  }

  /**
   * Built as the disjunction of the negated premise with the conclusion, so both guards must have
   * compatible scopes.
   */
  def implies(premise: RecordGuard[Character], conclusion: RecordGuard[Character]): RecordGuard[Character] =
    any(not(premise), conclusion)

  override def labelParams(label: RecordGuard[Character]): Set[NamedVariable] = {
    requireOwned(label)
    Encoding.parametersOf(label.formula)
  }

  /**
   * Renames parameters inside the whole formula, including its old range constraints. ownedGuard
   * then adds ranges for the new names.
   */
  override def substituteLabelParam(
      label: RecordGuard[Character],
      substituteMap: Map[NamedVariable, NamedVariable]
  ): RecordGuard[Character] = {
    requireOwned(label)
    ownedGuard(Encoding.substituteParameters(label.formula, substituteMap), label.scope)
  }

  /**
   * Parameters are replaced according to the assignment, and the scope stays as it was.
   */
  override def instantiate(label: RecordGuard[Character], assignment: Assignment[Int]): RecordGuard[Character] = {
    requireOwned(label)
    ownedGuard(Encoding.instantiateParameters(label.formula, assignment), label.scope)
  }

  /**
   * Because negation keeps the range constraints, the single guard it returns covers exactly the
   * in-range values the label rejects.
   */
  override def complement(label: RecordGuard[Character]): Seq[RecordGuard[Character]] =
    Seq(not(label))

  /**
   * Opens a new prover for each call and closes it through Using.resource. The range constraints
   * are part of the formula, so a guard that only out-of-range values satisfy counts as empty.
   */
  override def isEmpty(label: RecordGuard[Character]): Boolean = {
    requireOwned(label)
    Using.resource(Context.context.newProverEnvironment()) { prover =>
      prover.addConstraint(label.formula)
      prover.isUnsat
    }
  }

  /**
   * Returns the smallest non-negative id not in use. With used ids {0, 1, 3} the result is
   * NamedVariable(2). The search is over an endless iterator, so get always finds a value.
   */
  override def freshVariable(used: Set[NamedVariable]): NamedVariable = {
    val usedIds = used.iterator.map(_.id).toSet
    Iterator.from(0).map(NamedVariable.apply).find(variable => !usedIds.contains(variable.id)).get
  }

  override def checkParam(label: RecordGuard[Character]): Boolean =
    label.owner eq this

  /**
   * Always returns Some. A Ground label comes back unchanged. Otherwise each field variable in the
   * label's scope is replaced by the character's constant. For example, a Current guard x < 7 with
   * x = 5 becomes 5 < 7 with scope Ground. A field the encoded value lacks makes get throw.
   */
  override def restrictToCharacter(
      label: RecordGuard[Character],
      character: Character
  ): Option[RecordGuard[Character]] = {
    requireOwned(label)
    val value = encoded(character)
    label.scope match {
      case RecordGuardScope.Ground => Some(label)
      case _                       =>
        val replacements = schema.fields.iterator.map { field =>
          fieldFormula(field, label.scope) -> constantFormula(field, value.field(field.name).get)
        }.toMap
        val grounded     =
          // With no fields there is nothing to substitute, so the substitute call is skipped.
          if replacements.isEmpty then label.formula
          else Context.fmgr.substitute(label.formula, replacements.asJava)
        Some(ownedGuard(grounded, RecordGuardScope.Ground))
    }
  }

  /**
   * A Current guard is renamed to step variables. With step 2, field 0 becomes "..._step_2_0". A
   * Local guard for the same step is returned as it is, and one for another step fails require. A
   * Ground guard only gets step 2's range constraints added.
   */
  override def freshenCurrent(label: RecordGuard[Character], step: Int): RecordGuard[Character] = {
    requireOwned(label)
    label.scope match {
      case RecordGuardScope.Current =>
        val replacements =
          schema.fields.iterator.map { field =>
            fieldFormula(field, RecordGuardScope.Current) -> fieldFormula(field, RecordGuardScope.Local(step))
          }.toMap
        val freshened    = Context.fmgr.substitute(label.formula, replacements.asJava)
        ownedGuard(freshened, RecordGuardScope.Local(step))
      case RecordGuardScope.Local(existingStep) =>
        require(existingStep == step, s"Record guard is already local to step $existingStep, not step $step")
        label
      case RecordGuardScope.Ground              =>
        ownedGuard(label.formula, RecordGuardScope.Local(step))
    }
  }

  /**
   * Each solver checks label ownership with requireOwned and reads witnesses back through
   * decodeStep.
   */
  override def spawnSolver(): Solver[RecordGuard[Character], Character, Assignment[Int]] =
    RecordPathSolver(
      validate = requireOwned,
      decode = decodeStep
    )

  /**
   * Returns None only for an empty argument list. Otherwise it returns the conjunction, even when
   * that conjunction is unsatisfiable.
   */
  override def meet(labels: RecordGuard[Character]*): Option[RecordGuard[Character]] = {
    if labels.isEmpty then None else Some(all(labels*))
  }

  /**
   * Builds one equality per field in Current scope, so the guard is satisfied only by this
   * character's encoding.
   */
  override def asLabel(character: Character): RecordGuard[Character] = {
    val value = encoded(character)
    val equalities = schema.fields.map { field =>
      equalFieldToValue(field, RecordGuardScope.Current, value.field(field.name).get)
    }
    ownedGuard(Context.bmgr.and(equalities.asJava), RecordGuardScope.Current)
  }

  /**
   * The offset is added in the solver's unbounded integer arithmetic, so x + 1 with x at
   * Int.MaxValue is 2147483648 there. Only fields and parameters get range constraints, not
   * derived sums.
   */
  private[Valbetec] def integerPlus(expression: RecordIntegerExpr[Character], offset: Int): RecordIntegerExpr[Character] = {
    requireIntegerOwned(expression)
    RecordIntegerExpr(this, Context.imgr.add(expression.formula, Context.imgr.makeNumber(offset.toLong)))
  }

  private[Valbetec] def integerEqual(left: RecordIntegerExpr[Character], right: RecordIntegerExpr[Character]): RecordGuard[Character] =
    integerGuard(left, right)(Context.imgr.equal)

  private[Valbetec] def integerLessThan(left: RecordIntegerExpr[Character], right: RecordIntegerExpr[Character]): RecordGuard[Character] =
    integerGuard(left, right)(Context.imgr.lessThan)

  private[Valbetec] def integerLessOrEqual(left: RecordIntegerExpr[Character], right: RecordIntegerExpr[Character]): RecordGuard[Character] =
    integerGuard(left, right)(Context.imgr.lessOrEquals)

  private[Valbetec] def integerGreaterThan(left: RecordIntegerExpr[Character], right: RecordIntegerExpr[Character]): RecordGuard[Character] =
    integerGuard(left, right)(Context.imgr.greaterThan)

  private[Valbetec] def integerGreaterOrEqual(
      left: RecordIntegerExpr[Character],
      right: RecordIntegerExpr[Character]
  ): RecordGuard[Character] =
    integerGuard(left, right)(Context.imgr.greaterOrEquals)

  /**
   * The expression is returned as is for true and negated for false, in Current scope.
   */
  private[Valbetec] def booleanValue(expression: RecordBooleanExpr[Character], value: Boolean): RecordGuard[Character] = {
    requireBooleanOwned(expression)
    ownedGuard(if value then expression.formula else Context.bmgr.not(expression.formula), RecordGuardScope.Current)
  }

  private[Valbetec] def booleanEquivalent(left: RecordBooleanExpr[Character], right: RecordBooleanExpr[Character]): RecordGuard[Character] = {
    requireBooleanOwned(left)
    requireBooleanOwned(right)
    ownedGuard(Context.bmgr.equivalence(left.formula, right.formula), RecordGuardScope.Current)
  }

  /**
   * The ordinal is compared as a plain number. With 3 cases, ordinal 5 contradicts the range
   * constraint 0 ≤ v < 3, so the guard is empty.
   */
  private[Valbetec] def enumerationValue(field: RecordEnumerationField[Character], ordinal: Int): RecordGuard[Character] =
    ownedGuard(Context.imgr.equal(field.formula, Context.imgr.makeNumber(ordinal.toLong)), RecordGuardScope.Current)

  /**
   * All integer comparisons share this path: both operands must belong to this instance, and the
   * result is always in Current scope.
   */
  private def integerGuard(
      left: RecordIntegerExpr[Character],
      right: RecordIntegerExpr[Character]
  )(comparison: (IntegerFormula, IntegerFormula) => BooleanFormula): RecordGuard[Character] = {
    requireIntegerOwned(left)
    requireIntegerOwned(right)
    ownedGuard(comparison(left.formula, right.formula), RecordGuardScope.Current)
  }

  private[internal] def requireOwned(label: RecordGuard[Character]): Unit =
    require(label.owner eq this, "Record guard belongs to a different record-theory runtime")

  private def requireIntegerOwned(expression: RecordIntegerExpr[Character]): Unit =
    require(expression.owner eq this, "Integer expression belongs to a different record-theory runtime")

  private def requireBooleanOwned(expression: RecordBooleanExpr[Character]): Unit =
    require(expression.owner eq this, "Boolean expression belongs to a different record-theory runtime")

  /**
   * Ground guards mix with any scope. At most one symbolic scope may remain, so Current with
   * Local(1) fails, while Ground alone gives Ground.
   */
  private def commonScope(guards: Seq[RecordGuard[Character]]): RecordGuardScope = {
    guards.foreach(requireOwned)
    val scopes = guards.iterator.map(_.scope).toSet
    val symbolicScopes = scopes - RecordGuardScope.Ground
    require(
      symbolicScopes.size <= 1,
      s"Cannot combine record guards from different character scopes: ${scopes.mkString(", ")}"
    )
    symbolicScopes.headOption.getOrElse(RecordGuardScope.Ground)
  }

  /**
   * Both checks throw IllegalArgumentException. The value must use this exact schema instance,
   * compared by reference, and decoding it must give back a character equal to the input.
   */
  private def encoded(character: Character): RecordValue = {
    val value = codec.encode(character)
    require(
      value.schema eq schema,
      s"Record codec returned a value for '${value.schema.name}', expected '${schema.name}'"
    )
    require(
      codec.decode(value) == character,
      s"Record codec for '${schema.name}' did not round-trip application character $character"
    )
    value
  }

  private def requireSort(name: String, expected: RecordFieldSort): RecordField = {
    val field = schema.requireField(name)
    require(field.sort == expected, s"Record field '$name' has sort ${field.sort}, expected $expected")
    field
  }

  /**
   * Every guard this class creates is built here, so each formula carries the field ranges for its
   * scope and the Int ranges of the parameters it mentions.
   */
  private def ownedGuard(
      predicate: BooleanFormula,
      scope: RecordGuardScope
  ): RecordGuard[Character] = {
    val parameterDomain = integerParameterDomain(predicate)
    val formula =
      Context.bmgr.and(Seq(recordDomain(scope), parameterDomain, predicate).asJava)
    RecordGuard(this, formula, scope)
  }

  /**
   * Integer fields are limited to the Int range, and boolean fields need no constraint. An
   * enumeration with 3 cases gives 0 ≤ v < 3. Ground has no field variables, so it gets true.
   */
  private def recordDomain(scope: RecordGuardScope): BooleanFormula =
    scope match {
      case RecordGuardScope.Ground =>
        Context.bmgr.makeTrue()
      case RecordGuardScope.Current | RecordGuardScope.Local(_) =>
        val constraints =
          schema.fields.flatMap { field =>
            field.sort match {
              case RecordFieldSort.Integer =>
                val term = integerFormula(field, scope)
                Seq(
                  Context.imgr.greaterOrEquals(term, Context.imgr.makeNumber(Int.MinValue.toLong)),
                  Context.imgr.lessOrEquals(term, Context.imgr.makeNumber(Int.MaxValue.toLong))
                )
              case RecordFieldSort.Boolean =>
                Seq.empty
              case RecordFieldSort.Enumeration(cases) =>
                val term = integerFormula(field, scope)
                Seq(
                  Context.imgr.greaterOrEquals(term, Context.imgr.makeNumber(0L)),
                  Context.imgr.lessThan(term, Context.imgr.makeNumber(cases.size.toLong))
                )
            }
          }
        if constraints.isEmpty then Context.bmgr.makeTrue()
        else Context.bmgr.and(constraints.asJava)
    }

  /**
   * Collects every parameter in the formula and limits each one to the Int range. With no
   * parameters the result is true.
   */
  private def integerParameterDomain(formula: BooleanFormula): BooleanFormula = {
    val constraints = Encoding.parametersOf(formula).toSeq.flatMap { variable =>
      val term = Encoding.parameter(variable)
      Seq(
        Context.imgr.greaterOrEquals(term, Context.imgr.makeNumber(Int.MinValue.toLong)),
        Context.imgr.lessOrEquals(term, Context.imgr.makeNumber(Int.MaxValue.toLong))
      )
    }
    if constraints.isEmpty then Context.bmgr.makeTrue()
    else Context.bmgr.and(constraints.asJava)
  }

  /**
   * Enumeration fields use the integer variable, like integer fields.
   */
  private def fieldFormula(field: RecordField, scope: RecordGuardScope): Formula =
    if field.sort == RecordFieldSort.Boolean then booleanFormula(field, scope)
    else integerFormula(field, scope)

  /**
   * Ground scope has no field variables, so asking for one throws.
   */
  private def integerFormula(field: RecordField, scope: RecordGuardScope): IntegerFormula =
    scope match {
      case RecordGuardScope.Current     => currentInteger(field)
      case RecordGuardScope.Local(step) => Context.imgr.makeVariable(localSolverName(field, step))
      case RecordGuardScope.Ground      =>
        throw new IllegalArgumentException(s"Ground record guard has no symbolic field '${field.name}'")
    }

  private def booleanFormula(field: RecordField, scope: RecordGuardScope): BooleanFormula =
    scope match {
      case RecordGuardScope.Current     => currentBoolean(field)
      case RecordGuardScope.Local(step) => Context.bmgr.makeVariable(localSolverName(field, step))
      case RecordGuardScope.Ground      =>
        throw new IllegalArgumentException(s"Ground record guard has no symbolic field '${field.name}'")
    }

  private def currentInteger(field: RecordField): IntegerFormula =
    Context.imgr.makeVariable(currentSolverName(field))

  private def currentBoolean(field: RecordField): BooleanFormula =
    Context.bmgr.makeVariable(currentSolverName(field))

  private def currentSolverName(field: RecordField): String =
    s"${solverPrefix}_current_${fieldIndex(field.name)}"

  private def localSolverName(field: RecordField, step: Int): String =
    s"${solverPrefix}_step_${step}_${fieldIndex(field.name)}"

  /**
   * Maps a concrete field value to a solver constant, with enumeration case names becoming their
   * position in the case list. An unknown case name fails require, and a value whose kind does not
   * match the field's sort throws.
   */
  private def constantFormula(field: RecordField, value: RecordFieldValue): Formula =
    (field.sort, value) match {
      case (RecordFieldSort.Integer, RecordFieldValue.IntValue(number)) =>
        Context.imgr.makeNumber(number.toLong)
      case (RecordFieldSort.Boolean, RecordFieldValue.BoolValue(value)) =>
        Context.bmgr.makeBoolean(value)
      case (RecordFieldSort.Enumeration(cases), RecordFieldValue.EnumValue(caseName)) =>
        val ordinal = cases.indexOf(caseName)
        require(ordinal >= 0, s"Enumeration field '${field.name}' has no case named '$caseName'")
        Context.imgr.makeNumber(ordinal.toLong)
      case _ =>
        throw new IllegalArgumentException(s"Value $value does not match field '${field.name}' of sort ${field.sort}")
    }

  /**
   * Uses the same sort and value matching as constantFormula, but produces an equality with the
   * scoped variable. Booleans use equivalence.
   */
  private def equalFieldToValue(
      field: RecordField,
      scope: RecordGuardScope,
      value: RecordFieldValue
  ): BooleanFormula =
    (field.sort, value) match {
      case (RecordFieldSort.Integer, RecordFieldValue.IntValue(number)) =>
        Context.imgr.equal(integerFormula(field, scope), Context.imgr.makeNumber(number.toLong))
      case (RecordFieldSort.Boolean, RecordFieldValue.BoolValue(value)) =>
        Context.bmgr.equivalence(booleanFormula(field, scope), Context.bmgr.makeBoolean(value))
      case (RecordFieldSort.Enumeration(cases), RecordFieldValue.EnumValue(caseName)) =>
        val ordinal = cases.indexOf(caseName)
        require(ordinal >= 0, s"Enumeration field '${field.name}' has no case named '$caseName'")
        Context.imgr.equal(integerFormula(field, scope), Context.imgr.makeNumber(ordinal.toLong))
      case _ =>
        throw new IllegalArgumentException(s"Value $value does not match field '${field.name}' of sort ${field.sort}")
    }

  /**
   * Reads the step's field variables from the model. A missing value becomes 0 for integers and
   * enumerations and false for booleans. An enumeration ordinal outside the case range, or a
   * record that fromOrdered rejects, gives None. The decoded character is encoded again, and a
   * mismatch throws IllegalStateException.
   */
  private[internal] def decodeStep(model: Model, step: Int): Option[Character] = {
    val maybeValues =
      schema.fields.map { field =>
        field.sort match {
          case RecordFieldSort.Integer =>
            val value = Option(model.evaluate(integerFormula(field, RecordGuardScope.Local(step))))
              .map(_.intValue)
              .getOrElse(0)
            Some(RecordFieldValue.IntValue(value))
          case RecordFieldSort.Boolean =>
            val value = Option(model.evaluate(booleanFormula(field, RecordGuardScope.Local(step))))
              .contains(true)
            Some(RecordFieldValue.BoolValue(value))
          case RecordFieldSort.Enumeration(cases) =>
            val ordinal = Option(model.evaluate(integerFormula(field, RecordGuardScope.Local(step))))
              .map(_.intValue)
              .getOrElse(0)
            Option.when(ordinal >= 0 && ordinal < cases.size)(RecordFieldValue.EnumValue(cases(ordinal)))
        }
      }
    if maybeValues.exists(_.isEmpty) then None
    else {
      val values = maybeValues.flatten
      val record =
        try RecordValue.fromOrdered(schema, values)
        catch case _: IllegalArgumentException => return None
      val character = codec.decode(record)
      val roundTrip = encoded(character)
      if roundTrip == record then Some(character)
      else throw new IllegalStateException(
        s"Record codec for '${schema.name}' did not round-trip solver value $record"
      )
    }
  }

  /**
   * Replaces each character that is not a letter, digit or underscore with an underscore, so
   * "order item" becomes "order_item".
   */
  private def normalizeIdentifier(identifier: String): String =
    identifier.map(character => if character.isLetterOrDigit || character == '_' then character else '_')
}

private[theories] object RecordTheory {
  /**
   * Runtime ids start at 0 and increase by one for each instance constructed.
   */
  private val nextRuntimeId = new java.util.concurrent.atomic.AtomicLong(0L)
}
