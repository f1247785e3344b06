/*
 * Three automaton label theories: one whose labels are intervals with possibly parametric bounds
 * over integers, one whose labels are SMT formulas over integers, and one whose labels are SMT
 * formulas over booleans. Each theory lists, renames and instantiates label parameters, decides
 * emptiness, builds complements and meets, and picks fresh parameter ids. The interval theory
 * computes its own minterms by cutting the number line at every finite bound and hands solver
 * creation to an injected factory. The SMT theories pass formula work to `Encoding`, check
 * emptiness with a new prover from the shared `Context`, and create fixed path solvers.
 */
package Valbetec.internal.theories

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters.SeqHasAsJava
import scala.util.Using

import org.sosy_lab.java_smt.api.BooleanFormula

import Valbetec.internal.interval.IntervalSemantics
import Valbetec.internal.smt.Context
import Valbetec.internal.smt.Encoding
import Valbetec.internal.smt.IntDomain
import Valbetec.internal.smt.SemanticVariable
import Valbetec.internal.solvers.BooleanSmtPathSolver
import Valbetec.internal.solvers.IntSmtPathSolver
import Valbetec.spi.AutomatonTheory
import Valbetec.spi.FreshParameterCapability
import Valbetec.spi.NamedVariable
import Valbetec.spi.Solver
import Valbetec.spi.TheoryOwner
import Valbetec.model.Assignment
import Valbetec.model.Const
import Valbetec.model.Infinity
import Valbetec.model.Interval

/**
 * Each owner is created once, when this object is initialised, so every instance of a given theory
 * class reports the same owner.
 */
private[theories] object BuiltInTheoryOwners {
  val interval: TheoryOwner = TheoryOwner.fresh()
  val smtInteger: TheoryOwner = TheoryOwner.fresh()
  val smtBoolean: TheoryOwner = TheoryOwner.fresh()
}

final private[Valbetec] class IntervalTheory(
    solverFactory: () => Solver[Interval, Int, Assignment[Int]]
) extends AutomatonTheory[Interval, Int, Assignment[Int]]
    with FreshParameterCapability[Interval] {
  override val theoryOwner: TheoryOwner = BuiltInTheoryOwners.interval

  override def labelParams(label: Interval): Set[NamedVariable] = label.variables

  override def substituteLabelParam(
      label: Interval,
      substituteMap: Map[NamedVariable, NamedVariable]
  ): Interval = {
    label.renameVariables(variable => substituteMap.getOrElse(variable, variable))
  }

  override def instantiate(label: Interval, assignment: Assignment[Int]): Interval = {
    label.instantiate(assignment)
  }

  override def minterms(preds0: Seq[Interval]): Seq[Interval] = {
    // Empty predicates add no cuts and could only produce empty blocks, so they are removed; if
    // nothing remains, the single block `top` is the whole partition.
    val preds = preds0.distinct.filterNot(isEmpty)
    if (preds.isEmpty) {
      Seq(top)
    } else {
      // Only finite bounds become cuts, because splitting at an infinity leaves one side with no
      // points.
      val cutsLeft =
        preds.iterator
          .flatMap(_.left.iterator)
          .filter {
            case Infinity(_) => false
            case _           => true
          }
          .toSet
          .toVector
      val cutsRight =
        preds.iterator
          .flatMap(_.right.iterator)
          .filter {
            case Infinity(_) => false
            case _           => true
          }
          .toSet
          .toVector

      // Refine the partition by splitting every block at each finite bound.
      var blocks = List(top)

      // A left bound e splits just before e, into up to predecessor(e) and from e. For predicate
      // [3, 7], this gives (-inf, predecessor(3)] and [3, +inf); the right bound 7 then splits the
      // second block into [3, 7] and [successor(7), +inf).
      cutsLeft.foreach { e =>
        val low  = Interval(Seq(Infinity(positive = false)), Seq(IntervalSemantics.predecessor(e))).trim
        val high = Interval(Seq(e), Seq(Infinity(positive = true))).trim
        val next = ListBuffer.empty[Interval]

        blocks.foreach { b =>
          // Meets that are `None` or empty are dropped, so blocks stay non-empty and disjoint
          // pieces of their parent.
          meet(b, low).foreach(m => if (!isEmpty(m)) next += m.trim)
          meet(b, high).foreach(m => if (!isEmpty(m)) next += m.trim)
        }
        // Different parents can yield equal pieces after trimming, so duplicates are removed
        // before the next cut.
        blocks = next.result().distinct.toList
      }

      cutsRight.foreach { e =>
        val low  = Interval(Seq(Infinity(positive = false)), Seq(e)).trim
        val high = Interval(Seq(IntervalSemantics.successor(e)), Seq(Infinity(positive = true))).trim
        val next = ListBuffer.empty[Interval]

        blocks.foreach { b =>
          meet(b, low).foreach(m => if (!isEmpty(m)) next += m.trim)
          meet(b, high).foreach(m => if (!isEmpty(m)) next += m.trim)
        }
        blocks = next.result().distinct.toList
      }

      blocks
    }
  }

  override def complement(l: Interval): Seq[Interval] = {
    IntervalSemantics.complement(l)
  }

  override def isEmpty(label: Interval): Boolean = IntervalSemantics.isEmpty(label)

  /**
   * Returns the smallest non-negative id not in `used`: ids {0, 1, 3} give 2. The loop ends
   * because `used` is finite.
   */
  override def freshVariable(used: Set[NamedVariable]): NamedVariable = {
    val usedIds = used.iterator.map(_.id).toSet
    var i       = 0
    while (usedIds.contains(i)) {
      i += 1
    }
    NamedVariable(i)
  }

  override def spawnSolver(): Solver[Interval, Int, Assignment[Int]] = solverFactory()

  /**
   * Every label is accepted here, whatever parameters it holds.
   */
  override def checkParam(label: Interval): Boolean = true

  /**
   * A character becomes the one-point interval [c, c].
   */
  override def asLabel(c: Int): Interval = Interval(Seq(Const(c)), Seq(Const(c)))

  /**
   * Labels are merged left to right, and once a merge returns `None` the result stays `None`. An
   * empty argument list also gives `None`, not `top`.
   */
  override def meet(label_seq: Interval*): Option[Interval] = {
    if (label_seq.isEmpty) {
      None
    } else {
      label_seq.tail.foldLeft(Option(label_seq.head)) {
        case (Some(acc), next) => acc.merge(next)
        case (None, _)         => None
      }
    }
  }

  override def top: Interval = Interval(Seq(Infinity(positive = false)), Seq(Infinity(positive = true)))

  /**
   * The bounds are reversed infinities, so this interval contains no value.
   */
  override def bottom: Interval = Interval(Seq(Infinity(positive = true)), Seq(Infinity(positive = false)))
}

final private[Valbetec] class SmtIntTheory extends AutomatonTheory[BooleanFormula, Int, Assignment[Int]]
    with FreshParameterCapability[BooleanFormula] {
  override val theoryOwner: TheoryOwner = BuiltInTheoryOwners.smtInteger

  override def labelParams(label: BooleanFormula): Set[NamedVariable] = Encoding.parametersOf(label)

  override def substituteLabelParam(
      label: BooleanFormula,
      substituteMap: Map[NamedVariable, NamedVariable]
  ): BooleanFormula = Encoding.substituteParameters(label, substituteMap)

  override def instantiate(label: BooleanFormula, assignment: Assignment[Int]): BooleanFormula = Encoding.instantiateParameters(label, assignment)

  /**
   * Negation gives exactly one formula, while the interval complement may return several
   * intervals.
   */
  override def complement(l: BooleanFormula): Seq[BooleanFormula] = Seq(Context.bmgr.not(l))

  /**
   * Each call opens its own prover, which `Using.resource` closes even if the check throws. The
   * label is empty when the constrained formula is unsatisfiable.
   */
  override def isEmpty(l: BooleanFormula): Boolean =
    Using.resource(Context.context.newProverEnvironment()) { p =>
      p.addConstraint(IntDomain.constrain(l))
      p.isUnsat
    }

  override def freshVariable(used: Set[NamedVariable]): NamedVariable = {
    val usedIds = used.iterator.map(_.id).toSet
    var i       = 0
    while (usedIds.contains(i)) {
      i += 1
    }
    NamedVariable(i)
  }

  override def spawnSolver(): Solver[BooleanFormula, Int, Assignment[Int]] = new IntSmtPathSolver

  override def checkParam(label: BooleanFormula): Boolean = true

  /**
   * Puts the numeral c in place of the current value. The result is always `Some`, even when it is
   * unsatisfiable; emptiness is left to `isEmpty`.
   */
  override def restrictToCharacter(label: BooleanFormula, c: Int): Option[BooleanFormula] =
    Some(Encoding.substituteCurrent(label, Context.imgr.makeNumber(c.toLong)))

  /**
   * Renames the current value to a per-step local, for example step 3 to `step_3`. This lets
   * labels from different steps be conjoined without sharing one current variable.
   */
  override def freshenCurrent(label: BooleanFormula, step: Int): BooleanFormula = {
    val identifier    = s"step_$step"
    val local         = Encoding.local(identifier)
    val freshened     = Encoding.substituteCurrent(label, local)
    val localName     = Encoding.solverName(SemanticVariable.Local(identifier))
    // If the step variable vanished from the formula, pin it to a representative value. The
    // variable disappears when the label does not mention the current value. Either branch leaves
    // the step variable in the result.
    if (Encoding.localsOf(freshened).contains(localName)) freshened
    else Context.bmgr.and(freshened, Context.imgr.equal(local, Context.imgr.makeNumber(0L)))
  }

  override def asLabel(c: Int): BooleanFormula = Encoding.equalsCurrent(c)

  /**
   * Builds a label that ties the current value to parameter `v`, rather than to a constant as
   * `asLabel` does.
   */
  def asLabelWithParameter(v: NamedVariable): BooleanFormula =
    Encoding.equalsCurrent(v)

  /**
   * A non-empty list always gives `Some` conjunction, even when it is unsatisfiable, unlike the
   * interval meet, which can fail.
   */
  override def meet(label_seq: BooleanFormula*): Option[BooleanFormula] = {
    if (label_seq.isEmpty) None
    else Some(Context.bmgr.and(label_seq.asJava))
  }

  override def top: BooleanFormula = Context.bmgr.makeTrue()

  override def bottom: BooleanFormula = Context.bmgr.makeFalse()
}

final private[Valbetec] class SmtBooleanTheory extends AutomatonTheory[BooleanFormula, Boolean, Assignment[Boolean]]
    with FreshParameterCapability[BooleanFormula] {
  override val theoryOwner: TheoryOwner = BuiltInTheoryOwners.smtBoolean

  override def labelParams(label: BooleanFormula): Set[NamedVariable] = Encoding.booleanParametersOf(label)

  override def substituteLabelParam(
      label: BooleanFormula,
      substituteMap: Map[NamedVariable, NamedVariable]
  ): BooleanFormula = Encoding.substituteBooleanParameters(label, substituteMap)

  override def instantiate(label: BooleanFormula, assignment: Assignment[Boolean]): BooleanFormula =
    Encoding.instantiateBooleanParameters(label, assignment)

  override def complement(l: BooleanFormula): Seq[BooleanFormula] = Seq(Context.bmgr.not(l))

  /**
   * The label goes to the prover unchanged, with none of the `IntDomain` constraint the integer
   * theory adds.
   */
  override def isEmpty(l: BooleanFormula): Boolean =
    Using.resource(Context.context.newProverEnvironment()) { p =>
      p.addConstraint(l)
      p.isUnsat
    }

  /**
   * Uses the same smallest-unused-id search as the other theories, so ids restart at 0 for each
   * theory.
   */
  override def freshVariable(used: Set[NamedVariable]): NamedVariable = {
    val usedIds = used.iterator.map(_.id).toSet
    var i       = 0
    while (usedIds.contains(i)) {
      i += 1
    }
    NamedVariable(i)
  }

  override def spawnSolver(): Solver[BooleanFormula, Boolean, Assignment[Boolean]] = new BooleanSmtPathSolver

  override def checkParam(label: BooleanFormula): Boolean = true

  /**
   * Puts the boolean constant c in place of the current value; like the integer version, it never
   * returns `None`.
   */
  override def restrictToCharacter(label: BooleanFormula, c: Boolean): Option[BooleanFormula] =
    Some(Encoding.substituteCurrentBoolean(label, Context.bmgr.makeBoolean(c)))

  override def freshenCurrent(label: BooleanFormula, step: Int): BooleanFormula = {
    val identifier    = s"step_$step"
    val local         = Encoding.localBoolean(identifier)
    val freshened     = Encoding.substituteCurrentBoolean(label, local)
    // When the step local is missing after substitution, it is pinned to false, the boolean
    // counterpart of pinning to 0.
    val localName     = Encoding.booleanLocalSolverName(identifier)
    // If the step variable vanished from the formula, pin it to a representative value.
    if (Encoding.booleanLocalsOf(freshened).contains(localName)) freshened
    else Context.bmgr.and(freshened, Context.bmgr.not(local))
  }

  override def asLabel(c: Boolean): BooleanFormula = Encoding.equalsCurrent(c)

  /**
   * Ties the current boolean value to the boolean parameter `v`.
   */
  def asLabelWithParameter(v: NamedVariable): BooleanFormula =
    Encoding.equalsCurrentBoolean(v)

  override def meet(label_seq: BooleanFormula*): Option[BooleanFormula] = {
    if (label_seq.isEmpty) None
    else Some(Context.bmgr.and(label_seq.asJava))
  }

  override def top: BooleanFormula = Context.bmgr.makeTrue()

  override def bottom: BooleanFormula = Context.bmgr.makeFalse()
}
