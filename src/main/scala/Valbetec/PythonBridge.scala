/*
 * Exposes three automaton toolkits to Java and Python callers through plain arrays, strings and
 * boxed maps. Each bridge turns parallel edge arrays into `Transition` or `TransducerStep` values,
 * hands the work to its toolkit, and flattens the results back into state ids, `BridgeEdge` rows
 * and `BridgeRun` witnesses. `BridgeSupport` holds the shared conversions: guards and output terms
 * as text, constant bounds, and parameter assignments to and from id maps. A missing result comes
 * back as null, and an `Unsupported` toolkit result is thrown as `UnsupportedOperationException`.
 * `LinearBridge` also parses guard strings with its own single-use recursive-descent parser.
 */
package Valbetec

import Valbetec.model.{
  Add,
  Assignment,
  AutomatonState,
  Char16,
  Const,
  ExactResult,
  Expr,
  Infinity,
  IntOutputExpr,
  Interval,
  OctoPA,
  RecordCodec,
  RecordField,
  RecordFieldValue,
  RecordGuard,
  RecordIntegerExpr,
  RecordSchema,
  RecordValue,
  SymbolicFiniteTransducer,
  Utf16IntervalAutomaton,
  Var
}
import Valbetec.spi.NamedVariable

/** Java/Python-facing entry points over the Scala automaton kit.
  *
  * Methods take and return Java arrays and maps rather than Scala
  * collections.
  */
object PythonBridge {
  /**
   * Each call wraps a fresh `Api.interval()` toolkit, so bridges from separate calls share no
   * toolkit instance.
   */
  def interval(): IntervalBridge =
    new IntervalBridge(Api.interval())

  def utf16(): Utf16Bridge =
    new Utf16Bridge(Api.utf16())

  /** Linear-integer records over the single field `x`; guards in the dialect
    * `true`/`false`, `(= t t)`, `(< t t)`, `(> t t)`, `(<= t t)`, `(>= t t)`,
    * `(and g…)`, `(or g…)`, `(not g)` with `t ∈ {x, pN, integer, (+ t integer)}`.
    */
  def linear(): LinearBridge =
    // Each instance builds its own record schema and toolkit in its constructor.
    new LinearBridge()
}

/** One edge as a flat value. */
final class BridgeEdge private[Valbetec] (
    val from: Int,
    val to: Int,
    val guard: String,
    val constant: Boolean,
    val lower: Long,
    val upper: Long,
    val outputs: Array[String]
)

/**
 * A witness word together with the parameter values that make it accepted, keyed by parameter id.
 */
final class BridgeRun private[Valbetec] (
    val word: Array[Int],
    val parameters: java.util.Map[Integer, Integer]
)

private[Valbetec] object BridgeSupport {
  /**
   * Renders bound expressions recursively. A negative offset is appended without `+` because its
   * own text already has the minus: `Add(-2, Var(p3))` gives `p3-2` and `Add(5, Const(1))` gives
   * `1+5`. Any other expression falls back to `toString`.
   */
  def formatExpr(expr: Expr): String =
    expr match {
      case Const(value)          => value.toString
      case Var(variable)         => s"p${variable.id}"
      case Infinity(positive)    => if (positive) "+inf" else "-inf"
      case Add(offset, inner)    =>
        val base = formatExpr(inner)
        if (offset >= 0) s"$base+$offset" else s"$base$offset"
      case other                 => other.toString
    }

  /**
   * Trims the guard first. A side with exactly one bound prints bare; several print in function
   * form, so lowers `[1, p2]` with upper `[9]` give `[max(1, p2), 9]`. When both sides print the
   * same text the result is a singleton such as `{5}`.
   */
  def formatInterval(label: Interval): String = {
    val trimmed = label.trim
    def side(exprs: Seq[Expr], function: String): String =
      exprs match {
        case Seq(single) => formatExpr(single)
        case many        => many.map(formatExpr).mkString(s"$function(", ", ", ")")
      }
    val lower = side(trimmed.left, "max")
    val upper = side(trimmed.right, "min")
    if (lower == upper) s"{$lower}" else s"[$lower, $upper]"
  }

  /**
   * Returns None as soon as any bound is symbolic. Infinities map to the `Long` extremes. Several
   * lower bounds collapse to their maximum and several upper bounds to their minimum, matching the
   * `max(lowers)`/`min(uppers)` reading of a guard.
   */
  private def constantBound(exprs: Seq[Expr], lower: Boolean): Option[Long] = {
    val values = exprs.map {
      case Const(value) => Some(value.toLong)
      case Infinity(positive) => Some(if (positive) Long.MaxValue else Long.MinValue)
      case _ => None
    }
    if (values.forall(_.isDefined)) {
      val numbers = values.flatten
      Some(if (lower) numbers.max else numbers.min)
    } else None
  }

  /**
   * `constant` is true only when both sides reduce to numbers. Otherwise `lower` and `upper` are 0
   * and carry no meaning. `[3, 7]` gives (true, 3, 7), `[p1, 7]` gives (false, 0, 0), and `[-inf,
   * 4]` gives (true, Long.MinValue, 4).
   */
  def edge(from: AutomatonState, label: Interval, to: AutomatonState, outputs: Array[String] = Array.empty): BridgeEdge = {
    val trimmed = label.trim
    val bounds = for {
      lower <- constantBound(trimmed.left, lower = true)
      upper <- constantBound(trimmed.right, lower = false)
    } yield lower -> upper
    new BridgeEdge(
      from.id,
      to.id,
      formatInterval(label),
      bounds.isDefined,
      bounds.map(_._1).getOrElse(0L),
      bounds.map(_._2).getOrElse(0L),
      outputs
    )
  }

  /**
   * For a sum with a constant on the left, the other term prints first: `Add(Const(-1), Current)`
   * gives `x-1`. A negative constant on the right is appended directly, `Add(Current, Const(-2))`
   * gives `x-2`, and other sums join with `+`. Two constants, `Add(Const(3), Const(4))`, give
   * `4+3`.
   */
  def formatOutput(output: IntOutputExpr): String =
    output match {
      case IntOutputExpr.Current => "x"
      case IntOutputExpr.Const(value) => value.toString
      case IntOutputExpr.Param(variable) => s"p${variable.id}"
      case IntOutputExpr.Add(left, right) =>
        (left, right) match {
          case (IntOutputExpr.Const(value), other) =>
            if (value < 0) s"${formatOutput(other)}$value" else s"${formatOutput(other)}+$value"
          case (other, IntOutputExpr.Const(value)) if value < 0 =>
            s"${formatOutput(other)}$value"
          case _ => s"${formatOutput(left)}+${formatOutput(right)}"
        }
    }

  def edges[C, P](
    automaton: OctoPA[Interval, C, P]
  ): Array[BridgeEdge] =
    automaton.transitions.map { case (from, label, to) => edge(from, label, to) }.toArray

  def epsilonEdges[C, P](automaton: OctoPA[Interval, C, P]): Array[Int] =
    // Flattens the pairs into one array laid out as `[from0, to0, from1, to1, …]`, so its length
    // is always even.
    automaton.epsilonTransitions.flatMap { case (from, to) => Seq(from.id, to.id) }.toArray

  def states[C, P](automaton: OctoPA[Interval, C, P]): Array[Int] =
    automaton.states.map(_.id).toArray

  def finals[C, P](automaton: OctoPA[Interval, C, P]): Array[Int] =
    automaton.finalStates.map(_.id).toArray

  def assignmentMap(assignment: Assignment[Int]): java.util.Map[Integer, Integer] = {
    // A `TreeMap` makes iteration order follow ascending parameter id for the caller.
    val result = new java.util.TreeMap[Integer, Integer]()
    assignment.values.foreach { case (variable, value) => result.put(variable.id, value) }
    result
  }

  def assignment(ids: Array[Int], values: Array[Int]): Assignment[Int] = {
    require(ids.length == values.length, "one value is required per parameter")
    // Ids and values are paired by position. If an id appears twice, `toMap` keeps the later
    // value.
    Assignment(ids.iterator.map(NamedVariable.apply).zip(values.iterator).toMap)
  }

  def exact[A](result: ExactResult[A]): A =
    result match {
      case ExactResult.Exact(value) => value
      case ExactResult.Unsupported(reason) => throw new UnsupportedOperationException(reason)
    }
}

final class IntervalBridge private[Valbetec] (
    private val kit: IntervalToolkit
) {
  type Automaton = OctoPA[Interval, Int, Assignment[Int]]
  type Transducer = SymbolicFiniteTransducer[Interval, IntOutputExpr, Int, Assignment[Int]]

  def constant(value: Int): Expr = IntervalDsl.constant(value)
  /**
   * An offset of 0 returns the bare variable, so the guard prints as `p3` rather than `p3+0`.
   */
  def parameter(id: Int, offset: Int): Expr = {
    val variable = IntervalDsl.parameter(NamedVariable(id))
    if (offset == 0) variable else IntervalDsl.plus(offset, variable)
  }
  def negativeInfinity(): Expr = Infinity(false)
  def positiveInfinity(): Expr = Infinity(true)
  /** The interval `[lower, upper]`. */
  def guard(lower: Expr, upper: Expr): Interval =
    IntervalDsl.interval(lower, upper)

  /** The trimmed guard whose lower bound is `max(lowers)` and whose upper
    * bound is `min(uppers)`.
    */
  def guardBounds(lowers: Array[Expr], uppers: Array[Expr]): Interval = {
    // Both arrays must be non-empty. The bound helpers in `BridgeSupport` expect each side to hold
    // at least one expression.
    require(lowers.nonEmpty && uppers.nonEmpty, "a guard needs both bounds")
    Interval(lowers.toSeq, uppers.toSeq).trim
  }

  def formatGuard(guard: Interval): String = BridgeSupport.formatInterval(guard)
  def outputCurrent(): IntOutputExpr = OutputDsl.current
  def outputConstant(value: Int): IntOutputExpr = OutputDsl.constant(value)
  def outputParameter(id: Int): IntOutputExpr = OutputDsl.parameter(NamedVariable(id))
  def outputAdd(left: IntOutputExpr, right: IntOutputExpr): IntOutputExpr = OutputDsl.add(left, right)
  def formatOutputTerm(output: IntOutputExpr): String = BridgeSupport.formatOutput(output)

  /** Builds `OctoPA[Interval, Int, Assignment[Int]]` from parallel edge arrays. */
  def automaton(
      initial: Int,
      accepting: Array[Int],
      from: Array[Int],
      guards: Array[Interval],
      to: Array[Int]
  ): Automaton = {
    require(from.length == guards.length && guards.length == to.length, "from, guards, and to must have the same length")
    // Index i of `from`, `guards` and `to` forms the i-th transition.
    kit.automaton(initial, accepting.toSeq, from.indices.map(index => Transition(from(index), guards(index), to(index))))
  }

  def transducer(
      initial: Int,
      accepting: Array[Int],
      from: Array[Int],
      guards: Array[Interval],
      outputs: Array[Array[IntOutputExpr]],
      to: Array[Int]
  ): Transducer = {
    require(
      List(guards.length, outputs.length, to.length).forall(_ == from.length),
      "from, guards, outputs, and to must have the same length")
    // `outputs(index)` is the whole output sequence written when edge `index` fires, and it may
    // hold zero or more terms.
    kit.transducer(
      initial,
      accepting.toSeq,
      from.indices.map(index => TransducerStep(from(index), guards(index), outputs(index).toSeq, to(index)))
    )
  }

  def intersect(left: Automaton, right: Automaton): Automaton = kit.intersect(left, right)
  def union(left: Automaton, right: Automaton): Automaton = kit.union(left, right)
  def concat(left: Automaton, right: Automaton): Automaton = kit.concat(left, right)
  def directIntersect(left: Automaton, right: Automaton): Automaton =
    kit.directIntersect(left, right)
  def directUnion(left: Automaton, right: Automaton): Automaton =
    kit.directUnion(left, right)
  def directConcat(left: Automaton, right: Automaton): Automaton =
    kit.directConcat(left, right)
  def star(automaton: Automaton): Automaton = kit.star(automaton)
  def reverse(automaton: Automaton): Automaton = kit.reverse(automaton)
  def determinize(automaton: Automaton): Automaton = kit.determinize(automaton)
  def complement(automaton: Automaton): Automaton = kit.pointwiseComplement(automaton)
  def projectedComplement(automaton: Automaton, maxTries: Int): Automaton =
    kit.projectedComplement(automaton, maxTries)
  def removeEpsilon(automaton: Automaton): Automaton = kit.removeEpsilon(automaton)
  def reduce(automaton: Automaton): Automaton = kit.reduce(automaton)
  def prune(automaton: Automaton): Automaton = kit.prune(automaton)
  def isSubsetOf(left: Automaton, right: Automaton): Boolean = kit.isSubsetOf(left, right)
  def isEquivalent(left: Automaton, right: Automaton): Boolean = kit.isEquivalent(left, right)

  def initial(automaton: Automaton): Int = automaton.initialState.id
  def finals(automaton: Automaton): Array[Int] = BridgeSupport.finals(automaton)
  def states(automaton: Automaton): Array[Int] = BridgeSupport.states(automaton)
  def edges(automaton: Automaton): Array[BridgeEdge] = BridgeSupport.edges(automaton)
  def epsilonEdges(automaton: Automaton): Array[Int] = BridgeSupport.epsilonEdges(automaton)
  /**
   * Ids are sorted so the result does not depend on the order in which the automaton stores its
   * parameters.
   */
  def parameters(automaton: Automaton): Array[Int] = automaton.parameters.map(_.id).sorted.toArray
  def isEmpty(automaton: Automaton): Boolean = automaton.isEmpty
  def isDeterministic(automaton: Automaton): Boolean = automaton.isDeterministic
  def accepts(automaton: Automaton, word: Array[Int]): Boolean = automaton.accepts(word.toSeq)
  def acceptsUnder(automaton: Automaton, word: Array[Int], parameterIds: Array[Int], parameterValues: Array[Int]): Boolean =
    // Mismatched id and value arrays fail in `BridgeSupport.assignment` with
    // `IllegalArgumentException` before the toolkit is called.
    kit.acceptsUnder(automaton, word.toSeq, BridgeSupport.assignment(parameterIds, parameterValues))

  /**
   * Null means the word is rejected. An accepted word whose witness carries no assignment gives an
   * empty map, so the two cases stay distinct.
   */
  def acceptingAssignment(automaton: Automaton, word: Array[Int]): java.util.Map[Integer, Integer] =
    automaton.acceptsWithWitness(word.toSeq) match {
      case None => null
      case Some(witness) => BridgeSupport.assignmentMap(witness.assignment.getOrElse(Assignment(Map.empty)))
    }

  /**
   * Null when the automaton has no accepted run. If the run cannot be turned into a concrete word,
   * the failure message is thrown as `IllegalStateException`.
   */
  def acceptedRun(automaton: Automaton): BridgeRun =
    automaton.acceptedRun match {
      case None => null
      case Some(run) =>
        automaton.materializeAcceptedRun(run) match {
          case Left(failure) => throw new IllegalStateException(failure.message)
          case Right(word) => new BridgeRun(word.toArray, BridgeSupport.assignmentMap(
            run.parameterEnvironment.getOrElse(Assignment(Map.empty))))
        }
    }

  /**
   * These three throw `UnsupportedOperationException` with the toolkit's reason when the result is
   * not `Exact`. `domain` returns the toolkit result directly.
   */
  def image(transducer: Transducer, source: Automaton): Automaton =
    BridgeSupport.exact(kit.image(transducer, source))
  def preimage(transducer: Transducer, target: Automaton): Automaton =
    BridgeSupport.exact(kit.preimage(transducer, target))
  def compose(first: Transducer, second: Transducer): Transducer =
    BridgeSupport.exact(kit.compose(first, second))
  def domain(transducer: Transducer): Automaton = kit.domain(transducer)

  def transducerInitial(transducer: Transducer): Int = transducer.initialState.id
  def transducerFinals(transducer: Transducer): Array[Int] = transducer.finalStates.map(_.id).toArray
  def transducerStates(transducer: Transducer): Array[Int] = transducer.states.map(_.id).toArray
  /**
   * Uses the same edge layout as `edges`, but fills `outputs` with each transition's formatted
   * output terms, such as `x+1`.
   */
  def transducerEdges(transducer: Transducer): Array[BridgeEdge] =
    transducer.transitions.map { transition =>
      BridgeSupport.edge(
        transition.from,
        transition.guard,
        transition.to,
        transition.outputs.map(BridgeSupport.formatOutput).toArray)
    }.toArray
  def transducerParameters(transducer: Transducer): Array[Int] = transducer.parameters.map(_.id).sorted.toArray
  def outputOn(transducer: Transducer, input: Array[Int], parameterIds: Array[Int], parameterValues: Array[Int]): Array[Int] =
    // `orNull` turns a missing output, for example on rejected input, into a null array.
    transducer.outputOn(input.toSeq, BridgeSupport.assignment(parameterIds, parameterValues)).map(_.toArray).orNull
}

final class Utf16Bridge private[Valbetec] (
    private val kit: Utf16IntervalToolkit
) {
  type Automaton = Utf16IntervalAutomaton

  /**
   * Edge i is labelled with `kit.labels.range(lower(i), upper(i))`, built from UTF-16 code-unit
   * values.
   */
  def automaton(
      initial: Int,
      accepting: Array[Int],
      from: Array[Int],
      lower: Array[Int],
      upper: Array[Int],
      to: Array[Int]
  ): Automaton = {
    require(
      List(lower.length, upper.length, to.length).forall(_ == from.length),
      "from, lower, upper, and to must have the same length")
    kit.automaton(
      initial,
      accepting.toSeq,
      from.indices.map(index => Transition(from(index), kit.labels.range(lower(index), upper(index)), to(index)))
    )
  }

  def empty(): Automaton = kit.empty
  def epsilon(): Automaton = kit.epsilon
  def word(value: String): Automaton = kit.word(value)
  /**
   * Builds the word from code units given as ints instead of from a `String`.
   */
  def wordFromUnits(values: Array[Int]): Automaton = kit.wordFromInts(values.toSeq)
  def range(lower: Int, upper: Int): Automaton = kit.characterRange(lower, upper)
  def anyCharacter(): Automaton = kit.anyCharacter
  def anyString(): Automaton = kit.anyString

  def intersect(left: Automaton, right: Automaton): Automaton = kit.intersect(left, right)
  def union(left: Automaton, right: Automaton): Automaton = kit.union(left, right)
  def concat(left: Automaton, right: Automaton): Automaton = kit.concat(left, right)
  def difference(left: Automaton, right: Automaton): Automaton = kit.difference(left, right)
  def star(automaton: Automaton): Automaton = kit.star(automaton)
  def plus(automaton: Automaton): Automaton = kit.plus(automaton)
  def optional(automaton: Automaton): Automaton = kit.optional(automaton)
  /** A negative `maximum` means no upper bound. */
  def repeat(automaton: Automaton, minimum: Int, maximum: Int): Automaton =
    // `Option.when` keeps 0 as an explicit maximum: `repeat(a, 2, -1)` means two or more copies,
    // while `repeat(a, 2, 0)` passes `Some(0)`.
    kit.repeat(automaton, minimum, Option.when(maximum >= 0)(maximum))
  def reverse(automaton: Automaton): Automaton = kit.reverse(automaton)
  def determinize(automaton: Automaton): Automaton = kit.determinize(automaton)
  def complement(automaton: Automaton): Automaton = kit.complement(automaton)
  def minimize(automaton: Automaton): Automaton = kit.minimize(automaton)
  def removeEpsilon(automaton: Automaton): Automaton = kit.removeEpsilon(automaton)
  def reduce(automaton: Automaton): Automaton = kit.reduce(automaton)
  def prune(automaton: Automaton): Automaton = kit.prune(automaton)
  /**
   * Left is contained in right exactly when left minus right accepts nothing. Equivalence checks
   * containment in both directions.
   */
  def isSubsetOf(left: Automaton, right: Automaton): Boolean = kit.difference(left, right).isEmpty
  def isEquivalent(left: Automaton, right: Automaton): Boolean =
    isSubsetOf(left, right) && isSubsetOf(right, left)

  def initial(automaton: Automaton): Int = automaton.initialState.id
  def finals(automaton: Automaton): Array[Int] = BridgeSupport.finals(automaton)
  def states(automaton: Automaton): Array[Int] = BridgeSupport.states(automaton)
  def edges(automaton: Automaton): Array[BridgeEdge] = BridgeSupport.edges(automaton)
  def epsilonEdges(automaton: Automaton): Array[Int] = BridgeSupport.epsilonEdges(automaton)
  def isEmpty(automaton: Automaton): Boolean = automaton.isEmpty
  def isDeterministic(automaton: Automaton): Boolean = automaton.isDeterministic
  def accepts(automaton: Automaton, value: String): Boolean = automaton.accepts(value)
  def acceptsUnits(automaton: Automaton, values: Array[Int]): Boolean = automaton.acceptsInts(values.toSeq)
  /**
   * Null when nothing is accepted. Otherwise each `Char16` of the witness is returned as its
   * numeric code-unit value.
   */
  def acceptedWord(automaton: Automaton): Array[Int] =
    automaton.acceptedRun match {
      case None => null
      case Some(run) =>
        automaton.materializeAcceptedRun(run) match {
          case Left(failure) => throw new IllegalStateException(failure.message)
          case Right(word) => word.map(Char16.value).toArray
        }
    }
}

final class LinearBridge private[Valbetec] () {
  /**
   * One record type, `Letter`, with a single integer field `x`. Every input symbol of these
   * automata is a record of this shape.
   */
  private val schema = RecordSchema(
    "Letter",
    RecordField.integer("x")
  )
  /**
   * The codec wraps an `Int` as a `Letter` record and reads `x` back. The `.get` assumes every
   * decoded record carries an integer `x`.
   */
  private val kit = Api.record(
    schema,
    RecordCodec[Int](
      value => RecordValue(schema, Map("x" -> RecordFieldValue.IntValue(value))),
      record => record.int("x").get)
  )
  /**
   * The field expression for `x`. The parser returns it for each `x` token.
   */
  private val letter = kit.integerField("x")

  type Guard = RecordGuard[Int]
  type Automaton = OctoPA[Guard, Int, Assignment[Int]]

  /**
   * A fresh parser per call. Malformed text raises `IllegalArgumentException`, either from
   * `require` or from `toInt`'s `NumberFormatException`.
   */
  def guard(text: String): Guard = new LinearGuardParser(text).parse()

  def formatGuard(guard: Guard): String = guard.formulaText

  def automaton(
      initial: Int,
      accepting: Array[Int],
      from: Array[Int],
      guards: Array[String],
      to: Array[Int]
  ): Automaton = {
    require(from.length == guards.length && guards.length == to.length, "from, guards, and to must have the same length")
    kit.automaton(initial, accepting.toSeq, from.indices.map(index => Transition(from(index), guard(guards(index)), to(index))))
  }

  def intersect(left: Automaton, right: Automaton): Automaton = kit.intersect(left, right)
  def union(left: Automaton, right: Automaton): Automaton = kit.union(left, right)
  def determinize(automaton: Automaton): Automaton = kit.determinize(automaton)
  def complement(automaton: Automaton): Automaton = kit.pointwiseComplement(automaton)
  def prune(automaton: Automaton): Automaton = kit.prune(automaton)
  def isSubsetOf(left: Automaton, right: Automaton): Boolean = kit.isSubsetOf(left, right)
  def isEquivalent(left: Automaton, right: Automaton): Boolean = kit.isEquivalent(left, right)

  def initial(automaton: Automaton): Int = automaton.initialState.id
  def finals(automaton: Automaton): Array[Int] = automaton.finalStates.map(_.id).toArray
  def states(automaton: Automaton): Array[Int] = automaton.states.map(_.id).toArray

  /**
   * Record guards have no numeric interval, so `constant` is always false with zero bounds and no
   * outputs, and the guard appears only as formula text.
   */
  def edges(automaton: Automaton): Array[BridgeEdge] =
    automaton.transitions.map { case (from, label, to) =>
      new BridgeEdge(from.id, to.id, label.formulaText, false, 0L, 0L, Array.empty)
    }.toArray

  def parameters(automaton: Automaton): Array[Int] = automaton.parameters.map(_.id).sorted.toArray
  def isEmpty(automaton: Automaton): Boolean = automaton.isEmpty
  def isDeterministic(automaton: Automaton): Boolean = automaton.isDeterministic
  def accepts(automaton: Automaton, word: Array[Int]): Boolean = automaton.accepts(word.toSeq)
  def acceptsUnder(automaton: Automaton, word: Array[Int], parameterIds: Array[Int], parameterValues: Array[Int]): Boolean =
    kit.acceptsUnder(automaton, word.toSeq, BridgeSupport.assignment(parameterIds, parameterValues))

  def acceptedRun(automaton: Automaton): BridgeRun =
    automaton.acceptedRun match {
      case None => null
      case Some(run) =>
        automaton.materializeAcceptedRun(run) match {
          case Left(failure) => throw new IllegalStateException(failure.message)
          case Right(word) => new BridgeRun(word.toArray, BridgeSupport.assignmentMap(
            run.parameterEnvironment.getOrElse(Assignment(Map.empty))))
        }
    }

  /** Recursive-descent parser for the guard dialect described at `PythonBridge.linear`. */
  final private class LinearGuardParser(text: String) {
    /**
     * Padding parentheses with spaces lets one whitespace split tokenize the text: `(< x 5)`
     * becomes `(`, `<`, `x`, `5`, `)`. Empty text yields a single empty token, which `formula`
     * rejects as unexpected.
     */
    private val tokens = text.replace("(", " ( ").replace(")", " ) ").trim.split("\\s+").toVector
    /**
     * Mutable cursor into `tokens`. It only moves forward, so each parser instance parses once.
     */
    private var position = 0

    /**
     * Returns the current token and advances. Reading past the end fails with the guard text in
     * the message.
     */
    private def next(): String = {
      require(position < tokens.length, s"unexpected end of guard: $text")
      position += 1
      tokens(position - 1)
    }

    private def expect(token: String): Unit = {
      val found = next()
      require(found == token, s"expected '$token' but found '$found' in: $text")
    }

    /**
     * The whole input must be consumed, so `true true` fails with a trailing-input error after the
     * first `true`.
     */
    def parse(): Guard = {
      val result = formula()
      require(position == tokens.length, s"trailing input in guard: $text")
      result
    }

    private def formula(): Guard =
      next() match {
        case "(" =>
          val result = next() match {
            // Scala evaluates the receiver before the argument, so the first `term()` reads the
            // left operand: `(< x 5)` becomes `letter.lessThan(5)`.
            case "=" => term().equalTo(term())
            case "<" => term().lessThan(term())
            case ">" => term().greaterThan(term())
            case "<=" => term().lessOrEqual(term())
            case ">=" => term().greaterOrEqual(term())
            // `and`/`or` take any number of operands. `(and)` is the same empty conjunction as
            // `true`.
            case "and" => kit.all(formulas()*)
            case "or" => kit.any(formulas()*)
            case "not" => kit.not(formula())
            case other => throw new IllegalArgumentException(s"unknown guard operator '$other' in: $text")
          }
          // Every parenthesised formula must end with `)`. This is also where a missing closing
          // parenthesis is reported.
          expect(")")
          result
        // `true` is the empty conjunction and `false` the empty disjunction.
        case "true" => kit.all()
        case "false" => kit.any()
        case other => throw new IllegalArgumentException(s"unexpected '$other' in: $text")
      }

    /** Formulas up to, but not including, the closing parenthesis. */
    private def formulas(): Seq[Guard] = {
      val result = Seq.newBuilder[Guard]
      // Stops at `)` or at end of input. In the second case the caller's `expect(")")` then fails.
      while (position < tokens.length && tokens(position) != ")") result += formula()
      result.result()
    }

    /**
     * Terms nest through `(+ t n)`, where `n` must be an integer literal: `(+ (+ x 1) 2)` becomes
     * `letter.plus(1).plus(2)`. A token starting with `p` reads the rest as a parameter id, so
     * `p12` is parameter 12 and a bare `p` fails in `toInt`. Any other token must parse as an
     * integer.
     */
    private def term(): RecordIntegerExpr[Int] =
      next() match {
        case "x" => letter
        case "(" =>
          expect("+")
          val base = term()
          val offset = next().toInt
          expect(")")
          base.plus(offset)
        case token if token.startsWith("p") => kit.parameter(NamedVariable(token.drop(1).toInt))
        case literal => kit.integerConstant(literal.toInt)
      }
  }
}
