/*
 * Gathers the library's public surface: plain edge records for automata and transducers, small
 * builder objects that turn integers, parameters and offsets into interval guards, output
 * expressions and SMT formulas, and the Api object that hands out toolkits. Each toolkit holds one
 * theory value and forwards almost every operation to a generic toolkit built from that theory, so
 * the classes here mostly fix type parameters. The two integer toolkits also build an output-aware
 * theory and derive a transducer layer from their generic toolkit through withExactOutputs. SmtDsl
 * and SmtBoolDsl build every formula with the shared Context managers and Encoding symbols.
 */
package Valbetec

import scala.jdk.CollectionConverters.*

import org.sosy_lab.java_smt.api.BooleanFormula
import org.sosy_lab.java_smt.api.NumeralFormula.IntegerFormula

import model.Const
import model.Add
import model.Var
import model.Expr
import model.OctoPA
import model.RecordCodec
import model.RecordSchema
import model.RecordValue
import model.SymbolicFiniteTransducer
import model.Assignment
import model.Interval
import model.IntOutputExpr
import spi.AutomatonTheory
import spi.FreshParameterCapability
import spi.NamedVariable
import internal.theories.IntervalTheory
import internal.theories.SmtIntTheory
import internal.theories.SmtBooleanTheory
import internal.theories.intervalGuardedOutputTheory
import internal.theories.smtGuardedOutputTheory
import internal.smt.Context
import internal.smt.Encoding

import internal.solvers.IntervalPathSolver

import internal.automata.ParameterIntervalAutomataBuilder

import internal.algorithms.IntervalComplementation

/**
 * Edge from state `from` to state `to` taken when `guard` matches; states are plain Int ids, and
 * the toolkits' automaton methods take a Seq of these.
 */
final case class Transition[Guard](from: Int, guard: Guard, to: Int)

/**
 * Like Transition, but carries the output expressions produced when the step is taken; outputs is
 * a Seq, so one step may carry several outputs or none.
 */
final case class TransducerStep[Guard, Output](
    from: Int,
    guard: Guard,
    outputs: Seq[Output],
    to: Int
)

object Variables:
  /**
   * Builds a NamedVariable from an integer id, the only data passed here.
   */
  def parameter(id: Int): NamedVariable = NamedVariable(id)

/**
 * Every builder below funnels into interval(), so each Interval it returns has been passed through
 * trim.
 */
object IntervalDsl:
  def constant(value: Int): Expr = Const(value)

  def parameter(variable: NamedVariable): Expr = Var(variable)

  def plus(offset: Int, expr: Expr): Expr = Add(offset, expr)

  /**
   * Each side holds exactly one bound expression; for example interval(Const(2), Const(5)) yields
   * left Seq(Const(2)) and right Seq(Const(5)) before trim.
   */
  def interval(lower: Expr, upper: Expr): Interval =
    Interval(left = Seq(lower), right = Seq(upper)).trim

  /**
   * Lower and upper bounds are the same constant, so singleton(7) is interval(Const(7), Const(7)).
   */
  def singleton(value: Int): Interval =
    interval(Const(value), Const(value))

  /**
   * Both bounds are the same parameter term, giving a guard tied to that parameter's value.
   */
  def singleton(variable: NamedVariable): Interval =
    interval(Var(variable), Var(variable))

  /**
   * Both bounds are constants; range(48, 57) builds interval(Const(48), Const(57)).
   */
  def range(lower: Int, upper: Int): Interval =
    interval(Const(lower), Const(upper))

  /**
   * Uses lower offset 0, so parameterRange(p, 3) spans p through p + 3.
   */
  def parameterRange(variable: NamedVariable, upperOffset: Int): Interval =
    parameterRange(variable, 0, upperOffset)

  def parameterRange(
      variable: NamedVariable,
      lowerOffset: Int,
      upperOffset: Int
  ): Interval =
    // Both bounds are always Add nodes, even for a zero offset; parameterRange(p, -1, 2) gives
    // Add(-1, Var(p)) and Add(2, Var(p)).
    interval(Add(lowerOffset, Var(variable)), Add(upperOffset, Var(variable)))

/**
 * Thin aliases over the IntOutputExpr factories, for writing the outputs of a TransducerStep.
 */
object OutputDsl:
  def current: IntOutputExpr = IntOutputExpr.current

  def constant(value: Int): IntOutputExpr = IntOutputExpr.const(value)

  def parameter(variable: NamedVariable): IntOutputExpr =
    IntOutputExpr.param(variable)

  def add(lhs: IntOutputExpr, rhs: IntOutputExpr): IntOutputExpr =
    IntOutputExpr.add(lhs, rhs)

  def shift(output: IntOutputExpr, offset: Int): IntOutputExpr =
    // Adds a constant node rather than changing the expression, so shift(parameter(p), 4) is
    // add(param(p), const(4)).
    IntOutputExpr.add(output, IntOutputExpr.const(offset))

  /**
   * currentPlus(1) expands to add(current, const(1)).
   */
  def currentPlus(offset: Int): IntOutputExpr = shift(current, offset)

/**
 * Integer formulas over the current alphabet symbol and parameter symbols from Encoding, built
 * with the shared Context integer and boolean managers.
 */
object SmtDsl:
  def formulaText(formula: BooleanFormula): String =
    // Renders the formula's toString through Encoding.prettifySolverText for display.
    Encoding.prettifySolverText(formula.toString)

  def current = Encoding.currentSymbol

  def parameter(variable: NamedVariable) = Encoding.parameter(variable)

  def constant(value: Int) = Context.imgr.makeNumber(value)

  def add(left: IntegerFormula, right: IntegerFormula) =
    Context.imgr.add(left, right)

  def subtract(left: IntegerFormula, right: IntegerFormula) =
    Context.imgr.subtract(left, right)

  /**
   * The coefficient is turned into a numeral first, so multiply(3, t) builds the product 3 * t.
   */
  def multiply(coefficient: Int, term: IntegerFormula) =
    Context.imgr.multiply(Context.imgr.makeNumber(coefficient), term)

  def equal(left: IntegerFormula, right: IntegerFormula) =
    Context.imgr.equal(left, right)

  def notEqual(left: IntegerFormula, right: IntegerFormula) =
    // Built as the negation of equal, not as a separate relation.
    Context.bmgr.not(equal(left, right))

  def lessThan(left: IntegerFormula, right: IntegerFormula) =
    Context.imgr.lessThan(left, right)

  def lessOrEqual(left: IntegerFormula, right: IntegerFormula) =
    Context.imgr.lessOrEquals(left, right)

  def greaterThan(left: IntegerFormula, right: IntegerFormula) =
    Context.imgr.greaterThan(left, right)

  def greaterOrEqual(left: IntegerFormula, right: IntegerFormula) =
    Context.imgr.greaterOrEquals(left, right)

  /**
   * Inclusive on both ends: range(x, 0, 9) is the conjunction of x >= 0 and x <= 9.
   */
  def range(term: IntegerFormula, lower: Int, upper: Int) =
    Context.bmgr.and(
      Seq(
        greaterOrEqual(term, constant(lower)),
        lessOrEqual(term, constant(upper))
      ).asJava
    )

  def and(clauses: Seq[BooleanFormula]) =
    // An empty list gives true, the neutral value of conjunction, and is never handed to the
    // manager's and.
    if clauses.isEmpty then Context.bmgr.makeTrue()
    else Context.bmgr.and(clauses.asJava)

  private def parameterWithOffset(
      variable: NamedVariable,
      offset: Int
  ): IntegerFormula =
    // Skips the addition for a zero offset so the term is the bare parameter symbol; offset 2
    // gives p + 2.
    if offset == 0 then Encoding.parameter(variable)
    else Context.imgr.add(Encoding.parameter(variable), Context.imgr.makeNumber(offset))

  def equalsCurrent(value: Int) = Encoding.equalsCurrent(value)

  def equalsCurrent(variable: NamedVariable) =
    Encoding.equalsCurrent(variable)

  /**
   * Applies the inclusive range to the current symbol: range(0, 9) means 0 <= current <= 9.
   */
  def range(lower: Int, upper: Int): BooleanFormula = SmtDsl.range(current, lower, upper)

  def parameterRange(variable: NamedVariable, upperOffset: Int): BooleanFormula =
    // Uses lower offset 0, so parameterRange(p, 3) means p <= current <= p + 3.
    parameterRange(variable, 0, upperOffset)

  def parameterRange(
      variable: NamedVariable,
      lowerOffset: Int,
      upperOffset: Int
  ) =
    // Encodes p + lowerOffset <= current <= p + upperOffset; parameterRange(p, -1, 1) admits
    // current from p - 1 to p + 1.
    Context.bmgr.and(
      Seq(
        Context.imgr.greaterOrEquals(
          Encoding.currentSymbol,
          parameterWithOffset(variable, lowerOffset)
        ),
        Context.imgr.lessOrEquals(
          Encoding.currentSymbol,
          parameterWithOffset(variable, upperOffset)
        )
      ).asJava
    )

/**
 * Boolean-alphabet counterpart of SmtDsl, using Encoding's boolean current symbol and boolean
 * parameters.
 */
object SmtBoolDsl:
  def current = Encoding.currentBooleanSymbol

  def constant(value: Boolean) = Context.bmgr.makeBoolean(value)

  def parameter(variable: NamedVariable) = Encoding.booleanParameter(variable)

  def equalsCurrent(value: Boolean) = Encoding.equalsCurrent(value)

  def equalsCurrent(variable: NamedVariable) =
    Encoding.equalsCurrentBoolean(variable)

  def and(clauses: Seq[BooleanFormula]) =
    // An empty list gives true, the neutral value of conjunction.
    if clauses.isEmpty then Context.bmgr.makeTrue()
    else Context.bmgr.and(clauses.asJava)

  def or(clauses: Seq[BooleanFormula]) =
    // An empty list gives false, the neutral value of disjunction.
    if clauses.isEmpty then Context.bmgr.makeFalse()
    else Context.bmgr.or(clauses.asJava)

  def not(formula: BooleanFormula) = Context.bmgr.not(formula)

/** Main public entry point.
  *
  * `Api` exposes a small set of toolkit factories. The concrete operations
  * live on the returned toolkit values, which keeps imports and call sites
  * much clearer for library users.
  */
object Api:
  /**
   * Record toolkit whose characters are RecordValue itself, built without a codec.
   */
  def record(
      schema: RecordSchema
  ): RecordAutomatonToolkit[RecordValue] =
    RecordAutomatonToolkit.neutral(schema)

  /**
   * Record toolkit whose characters are of the caller's type, converted through the given codec.
   */
  def record[Character](
      schema: RecordSchema,
      codec: RecordCodec[Character]
  ): RecordAutomatonToolkit[Character] =
    RecordAutomatonToolkit.withCodec(schema, codec)

  def custom[Guard, Character, ParamValue](
      algebra: AutomatonTheory[Guard, Character, ParamValue]
  ): GenericAutomatonToolkit[Guard, Character, ParamValue] =
    // Generic toolkit for any caller-supplied theory.
    GenericAutomatonToolkit(algebra)

  /**
   * The intersection type requires the theory to also provide fresh parameters, which the
   * unbounded toolkit needs.
   */
  def customUnbounded[Guard, Character, ParamValue](
      algebra: AutomatonTheory[Guard, Character, ParamValue] &
        FreshParameterCapability[Guard]
  ): GenericUnboundedAutomatonToolkit[Guard, Character, ParamValue] =
    GenericUnboundedAutomatonToolkit(algebra)

  def interval(): IntervalToolkit =
    // Each call builds a new toolkit and theory; the theory gets a factory that creates a new
    // IntervalPathSolver on every invocation rather than one shared instance.
    IntervalToolkit(IntervalTheory(() => new IntervalPathSolver()))

  def utf16(): Utf16IntervalToolkit =
    Utf16IntervalToolkit()

  def smt(): SmtToolkit =
    SmtToolkit(SmtIntTheory())

  def smtBoolean(): SmtBooleanToolkit =
    SmtBooleanToolkit(SmtBooleanTheory())

/** Interval-specialized toolkit with the richest operation set.
  *
  * In addition to the ordinary automaton combinators, this toolkit exposes
  * complementation and symbolic-output transducers backed by
  * `IntOutputExpr`.
  */
final class IntervalToolkit private[Valbetec] (
    private val lattice: AutomatonTheory[
      Interval,
      Int,
      Assignment[Int]
    ] & FreshParameterCapability[Interval]
):
  /**
   * Exposes lattice as a context value inside this class, for calls here that take the theory
   * implicitly.
   */
  private given intervalTheory: (AutomatonTheory[Interval, Int, Assignment[Int]] &
    FreshParameterCapability[Interval]) = lattice

  /**
   * Output-aware theory built from lattice; only the transducer layer below uses it.
   */
  private val mixedTheory = intervalGuardedOutputTheory(lattice)
  /**
   * Returns a new builder on each call, without epsilon support by default; projectedComplement
   * passes this as a factory.
   */
  private def builder(
      supportsEpsilon: Boolean = false
  ): ParameterIntervalAutomataBuilder =
    ParameterIntervalAutomataBuilder(supportsEpsilon)

  /**
   * All ordinary automaton operations of this class forward here unchanged.
   */
  private val common = GenericUnboundedAutomatonToolkit(
    algebra = lattice,
    preserveStructuralEpsilonInputs = true
  )

  /**
   * This and the following operations delegate directly to common, with no added checks or
   * conversion.
   */
  final def acceptsUnder(
      automaton: OctoPA[Interval, Int, Assignment[Int]],
      word: Seq[Int],
      assignment: Assignment[Int]
  ): Boolean =
    common.acceptsUnder(automaton, word, assignment)
  final def concat(
      left: OctoPA[Interval, Int, Assignment[Int]],
      right: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.concat(left, right)
  final def determinize(
      automaton: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.determinize(automaton)
  final def directConcat(
      left: OctoPA[Interval, Int, Assignment[Int]],
      right: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.directConcat(left, right)
  final def directIntersect(
      left: OctoPA[Interval, Int, Assignment[Int]],
      right: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.directIntersect(left, right)
  final def directUnion(
      left: OctoPA[Interval, Int, Assignment[Int]],
      right: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.directUnion(left, right)
  final def intersect(
      left: OctoPA[Interval, Int, Assignment[Int]],
      right: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.intersect(left, right)
  /**
   * Unlike SmtToolkit, this toolkit also exposes equivalence, inclusion and pointwise complement.
   */
  final def isEquivalent(
      left: OctoPA[Interval, Int, Assignment[Int]],
      right: OctoPA[Interval, Int, Assignment[Int]]
  ): Boolean = common.isEquivalent(left, right)
  final def isSubsetOf(
      left: OctoPA[Interval, Int, Assignment[Int]],
      right: OctoPA[Interval, Int, Assignment[Int]]
  ): Boolean = common.isSubsetOf(left, right)
  final def pointwiseComplement(
      automaton: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.pointwiseComplement(automaton)
  final def prune(
      automaton: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.prune(automaton)
  final def reduce(
      automaton: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.reduce(automaton)
  final def removeEpsilon(
      automaton: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.removeEpsilon(automaton)
  final def reverse(
      automaton: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.reverse(automaton)
  /**
   * Returns the two automata produced by common.split at splitState, as a pair.
   */
  final def split(
      automaton: OctoPA[Interval, Int, Assignment[Int]],
      splitState: Int
  ): (OctoPA[Interval, Int, Assignment[Int]], OctoPA[Interval, Int, Assignment[Int]]) =
    common.split(automaton, splitState)
  final def star(
      automaton: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.star(automaton)
  final def union(
      left: OctoPA[Interval, Int, Assignment[Int]],
      right: OctoPA[Interval, Int, Assignment[Int]]
  ): OctoPA[Interval, Int, Assignment[Int]] = common.union(left, right)

  /**
   * Must stay below common in the class body: vals initialise in order and this reads common.
   */
  private val transducers =
    common.withExactOutputs(mixedTheory)

  /**
   * Composition result comes wrapped in ExactResult, as do image and preimage; domain returns an
   * automaton directly.
   */
  final def compose(
      left: SymbolicFiniteTransducer[Interval, IntOutputExpr, Int, Assignment[Int]],
      right: SymbolicFiniteTransducer[Interval, IntOutputExpr, Int, Assignment[Int]]
  ): model.ExactResult[SymbolicFiniteTransducer[Interval, IntOutputExpr, Int, Assignment[
    Int
  ]]] = transducers.compose(left, right)
  final def domain(
      transducer: SymbolicFiniteTransducer[
        Interval,
        IntOutputExpr,
        Int,
        Assignment[Int]
      ]
  ): OctoPA[Interval, Int, Assignment[Int]] = transducers.domain(transducer)
  final def image(
      transducer: SymbolicFiniteTransducer[
        Interval,
        IntOutputExpr,
        Int,
        Assignment[Int]
      ],
      source: OctoPA[Interval, Int, Assignment[Int]]
  ): model.ExactResult[OctoPA[Interval, Int, Assignment[Int]]] =
    transducers.image(transducer, source)
  final def preimage(
      transducer: SymbolicFiniteTransducer[
        Interval,
        IntOutputExpr,
        Int,
        Assignment[Int]
      ],
      target: OctoPA[Interval, Int, Assignment[Int]]
  ): model.ExactResult[OctoPA[Interval, Int, Assignment[Int]]] =
    transducers.preimage(transducer, target)
  final def transducer(
      initial: Int,
      accepting: Seq[Int],
      transitions: Seq[TransducerStep[Interval, IntOutputExpr]]
  ): SymbolicFiniteTransducer[Interval, IntOutputExpr, Int, Assignment[Int]] =
    transducers.transducer(initial, accepting, transitions)

  /**
   * Builds an automaton from an initial state, accepting states and guarded transitions via
   * common.
   */
  def automaton(
      initial: Int,
      accepting: Seq[Int],
      transitions: Seq[Transition[Interval]]
  ): OctoPA[Interval, Int, Assignment[Int]] =
    common.automaton(initial, accepting, transitions)

  /**
   * Epsilon transitions are removed with common.removeEpsilon before complementation; maxTries and
   * doReduce are passed through unchanged, and the builder factory lets the complementation create
   * new builders as it needs them.
   */
  def projectedComplement(
      automaton: OctoPA[Interval, Int, Assignment[Int]],
      maxTries: Int = 10000,
      doReduce: Boolean = true
  ): OctoPA[Interval, Int, Assignment[Int]] =
    IntervalComplementation(lattice).complementPA(
      common.removeEpsilon(automaton),
      () => builder(),
      maxTries,
      doReduce
    )

/** Symbolic-integer-word toolkit backed by SMT formulas over the alphabet
  * variable.
  */
final class SmtToolkit private[Valbetec] (
    private val lattice: AutomatonTheory[
      BooleanFormula,
      Int,
      Assignment[Int]
    ] & FreshParameterCapability[BooleanFormula]
):
  /**
   * Output-aware theory over SMT guards, used only by the transducer layer.
   */
  private val mixedTheory = smtGuardedOutputTheory(lattice)
  /**
   * Receives every ordinary automaton operation of this class.
   */
  private val common = GenericUnboundedAutomatonToolkit(
    algebra = lattice,
    preserveStructuralEpsilonInputs = true
  )

  /**
   * This and the following operations delegate directly to common; equivalence, inclusion and
   * pointwise complement are not offered here.
   */
  final def acceptsUnder(
      automaton: OctoPA[BooleanFormula, Int, Assignment[Int]],
      word: Seq[Int],
      assignment: Assignment[Int]
  ): Boolean =
    common.acceptsUnder(automaton, word, assignment)
  final def concat(
      left: OctoPA[BooleanFormula, Int, Assignment[Int]],
      right: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.concat(left, right)
  final def determinize(
      automaton: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.determinize(automaton)
  final def directConcat(
      left: OctoPA[BooleanFormula, Int, Assignment[Int]],
      right: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.directConcat(left, right)
  final def directIntersect(
      left: OctoPA[BooleanFormula, Int, Assignment[Int]],
      right: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.directIntersect(left, right)
  final def directUnion(
      left: OctoPA[BooleanFormula, Int, Assignment[Int]],
      right: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.directUnion(left, right)
  final def intersect(
      left: OctoPA[BooleanFormula, Int, Assignment[Int]],
      right: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.intersect(left, right)
  final def prune(
      automaton: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.prune(automaton)
  final def reduce(
      automaton: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.reduce(automaton)
  final def removeEpsilon(
      automaton: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.removeEpsilon(automaton)
  final def reverse(
      automaton: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.reverse(automaton)
  final def split(
      automaton: OctoPA[BooleanFormula, Int, Assignment[Int]],
      splitState: Int
  ): (
      OctoPA[BooleanFormula, Int, Assignment[Int]],
      OctoPA[BooleanFormula, Int, Assignment[Int]]
  ) =
    common.split(automaton, splitState)
  final def star(
      automaton: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.star(automaton)
  final def union(
      left: OctoPA[BooleanFormula, Int, Assignment[Int]],
      right: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] = common.union(left, right)

  /**
   * Reads common, so it must stay below it in the class body for initialisation order.
   */
  private val transducers =
    common.withExactOutputs(mixedTheory)

  /**
   * Composition result is wrapped in ExactResult, like image and preimage.
   */
  final def compose(
      left: SymbolicFiniteTransducer[
        BooleanFormula,
        IntOutputExpr,
        Int,
        Assignment[Int]
      ],
      right: SymbolicFiniteTransducer[
        BooleanFormula,
        IntOutputExpr,
        Int,
        Assignment[Int]
      ]
  ): model.ExactResult[
    SymbolicFiniteTransducer[
      BooleanFormula,
      IntOutputExpr,
      Int,
      Assignment[Int]
    ]
  ] =
    transducers.compose(left, right)
  final def domain(
      transducer: SymbolicFiniteTransducer[
        BooleanFormula,
        IntOutputExpr,
        Int,
        Assignment[Int]
      ]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] =
    transducers.domain(transducer)
  final def image(
      transducer: SymbolicFiniteTransducer[
        BooleanFormula,
        IntOutputExpr,
        Int,
        Assignment[Int]
      ],
      source: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): model.ExactResult[OctoPA[BooleanFormula, Int, Assignment[Int]]] =
    transducers.image(transducer, source)
  final def preimage(
      transducer: SymbolicFiniteTransducer[
        BooleanFormula,
        IntOutputExpr,
        Int,
        Assignment[Int]
      ],
      target: OctoPA[BooleanFormula, Int, Assignment[Int]]
  ): model.ExactResult[OctoPA[BooleanFormula, Int, Assignment[Int]]] =
    transducers.preimage(transducer, target)
  final def transducer(
      initial: Int,
      accepting: Seq[Int],
      transitions: Seq[TransducerStep[BooleanFormula, IntOutputExpr]]
  ): SymbolicFiniteTransducer[
    BooleanFormula,
    IntOutputExpr,
    Int,
    Assignment[Int]
  ] =
    transducers.transducer(initial, accepting, transitions)

  /**
   * Builds an automaton from an initial state, accepting states and formula-guarded transitions
   * via common.
   */
  def automaton(
      initial: Int,
      accepting: Seq[Int],
      transitions: Seq[Transition[BooleanFormula]]
  ): OctoPA[BooleanFormula, Int, Assignment[Int]] =
    common.automaton(initial, accepting, transitions)

/** Symbolic-boolean-word toolkit backed by SMT formulas over Boolean symbols.
  */
final class SmtBooleanToolkit private[Valbetec] (
    private val lattice: AutomatonTheory[
      BooleanFormula,
      Boolean,
      Assignment[Boolean]
    ] & FreshParameterCapability[BooleanFormula]
):
  /**
   * Uses the bounded GenericAutomatonToolkit even though lattice also offers fresh parameters, and
   * no transducer layer is built.
   */
  private val common = GenericAutomatonToolkit(
    algebra = lattice,
    preserveStructuralEpsilonInputs = true
  )

  /**
   * Only determinize, prune, reduce and automaton are exposed, each forwarding to common.
   */
  final def determinize(
      automaton: OctoPA[BooleanFormula, Boolean, Assignment[Boolean]]
  ): OctoPA[BooleanFormula, Boolean, Assignment[Boolean]] = common.determinize(automaton)
  final def prune(
      automaton: OctoPA[BooleanFormula, Boolean, Assignment[Boolean]]
  ): OctoPA[BooleanFormula, Boolean, Assignment[Boolean]] = common.prune(automaton)
  final def reduce(
      automaton: OctoPA[BooleanFormula, Boolean, Assignment[Boolean]]
  ): OctoPA[BooleanFormula, Boolean, Assignment[Boolean]] = common.reduce(automaton)

  /**
   * Builds an automaton over Boolean characters from an initial state, accepting states and
   * formula-guarded transitions.
   */
  def automaton(
      initial: Int,
      accepting: Seq[Int],
      transitions: Seq[Transition[BooleanFormula]]
  ): OctoPA[BooleanFormula, Boolean, Assignment[Boolean]] =
    common.automaton(initial, accepting, transitions)
