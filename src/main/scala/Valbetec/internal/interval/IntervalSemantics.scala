package Valbetec
package internal
package interval

import Valbetec.model.{Add, CheckedInt, Const, Expr, Infinity, Interval, Var}
import Valbetec.spi.NamedVariable
import scala.collection.mutable.HashMap

private[Valbetec] object IntervalSemantics:
  /**
   * Returns the symbolic predecessor of one endpoint expression.
   *
   * Infinite endpoints and numeric boundaries saturate through [[Infinity]].
   */
  def predecessor(expression: Expr): Expr = expression match
    case Infinity(false) => Infinity(positive = false)
    case Infinity(true)  => Infinity(positive = true)
    // Int.MinValue has no predecessor, so the endpoint widens to negative infinity instead of
    // wrapping to Int.MaxValue.
    case Const(value)    => if value == Int.MinValue then Infinity(positive = false) else Const(value - 1)
    // A symbolic offset does not saturate: decrementing an offset of Int.MinValue throws rather
    // than widening to infinity.
    case Add(offset, operand) =>
      Add(
        CheckedInt.subtractOrThrow(
          offset,
          1,
          s"taking the predecessor of symbolic interval endpoint $expression"
        ),
        operand
      )
    // A bare parameter n becomes Add(-1, n), which canonicalize reads as offset -1 on n.
    case Var(variable) => Add(-1, Var(variable))
    // Any other expression is returned unchanged.
    case _             => expression

  /**
   * Returns the symbolic successor of one endpoint expression.
   *
   * Infinite endpoints and numeric boundaries saturate through [[Infinity]].
   */
  def successor(expression: Expr): Expr = expression match
    case Infinity(true)  => Infinity(positive = true)
    case Infinity(false) => Infinity(positive = false)
    // Int.MaxValue has no successor, so the endpoint widens to positive infinity.
    case Const(value)    => if value == Int.MaxValue then Infinity(positive = true) else Const(value + 1)
    case Add(offset, operand) =>
      Add(
        CheckedInt.addOrThrow(
          offset,
          1,
          s"taking the successor of symbolic interval endpoint $expression"
        ),
        operand
      )
    case Var(variable) => Add(1, Var(variable))
    case _             => expression

  /**
   * Returns one interval complement using canonical endpoint semantics.
   *
   * The method trims the resulting pieces, shifts symbolic endpoints with
   * +-1 offsets, and filters the empty pieces implied by the infinity rules.
   */
  def complement(interval: Interval): Seq[Interval] =
    val lowerBounds         = interval.left
    val upperBounds         = interval.right
    // forall is true on an empty sequence, so an interval with no lower bounds counts as unbounded
    // below.
    val hasNegativeInfinity = lowerBounds.forall(isNegativeInfinity)
    val hasPositiveInfinity = upperBounds.forall(isPositiveInfinity)

    val below =
      if hasNegativeInfinity then Seq.empty
      else
        lowerBounds
          .filterNot(isNegativeInfinity)
          .map(bound => Interval(Seq(Infinity(positive = false)), Seq(predecessor(bound))))

    val middle =
      if hasPositiveInfinity || hasNegativeInfinity then Seq.empty
      else
        // This spans from just above the upper bounds to just below the lower bounds, so it has
        // points only when the input is inverted: for [5, 2] it gives [3, 4].
        val candidate = Interval(upperBounds.map(successor), lowerBounds.map(predecessor))
        if isEmpty(candidate) then Seq.empty else Seq(candidate)

    val above =
      if hasPositiveInfinity then Seq.empty
      else
        upperBounds
          .filterNot(isPositiveInfinity)
          .map(bound => Interval(Seq(successor(bound)), Seq(Infinity(positive = true))))

    (below ++ middle ++ above).map(_.trim).filterNot(isEmpty)

  /**
   * Distributes a CNF guard system into an equivalent union of intervals.
   *
   * Each CNF entry lists alternative intervals for one guard family; the
   * function expands the cross-product of those choices and merges compatible
   * disjuncts into simpler domains.
   * <pre> {@code
   *   (A \/ B) /\ (C \/ D) = (A /\ C) \/ (A /\ D) \/ (B /\ C) \/ (B /\ D)
   *   but by distributivity that could have exponential blowup
   * } </pre>
   */
  def cnfToDnf(cnf: Seq[Seq[Interval]]): Seq[Interval] =
    if cnf.isEmpty then Seq.empty
    else
      // The product count is the product of the disjunction sizes, for example 2 x 3 = 6; one
      // empty disjunction makes the whole result empty.
      val products = cnf.foldLeft(Seq(Seq.empty[Interval])) { (prefixes, disjunction) =>
        prefixes.flatMap(prefix => disjunction.map(disjunct => prefix :+ disjunct))
      }

      products
        .flatMap:
          case Nil          => None
          // A product is dropped as soon as one pairwise merge returns None.
          case head +: tail => tail.foldLeft(Option(head))((merged, interval) => merged.flatMap(_.merge(interval)))
        .distinct

  private enum CanonicalEndpoint:
    case NegativeInfinity
    case PositiveInfinity
    case Constant(value: Int)
    case Variable(variable: NamedVariable, offset: Int)

  private inline def isNegativeInfinity(expression: Expr): Boolean = expression match
    case Infinity(false) => true
    case _               => false

  private inline def isPositiveInfinity(expression: Expr): Boolean = expression match
    case Infinity(true) => true
    case _              => false

  /**
   * Nested Add offsets are summed onto their operand, and an infinite operand absorbs any offset.
   */
  private def canonicalize(expression: Expr): CanonicalEndpoint = expression match
    case Infinity(false)      => CanonicalEndpoint.NegativeInfinity
    case Infinity(true)       => CanonicalEndpoint.PositiveInfinity
    case Const(value)         => CanonicalEndpoint.Constant(value)
    case Var(variable)        => CanonicalEndpoint.Variable(variable, 0)
    case Add(offset, operand) =>
      canonicalize(operand) match
        case CanonicalEndpoint.NegativeInfinity => CanonicalEndpoint.NegativeInfinity
        case CanonicalEndpoint.PositiveInfinity => CanonicalEndpoint.PositiveInfinity
        case CanonicalEndpoint.Constant(value)  =>
          CanonicalEndpoint.Constant(
            CheckedInt.addOrThrow(offset, value, s"canonicalizing interval constant offset $offset + $value")
          )
        case CanonicalEndpoint.Variable(variable, nestedOffset) =>
          CanonicalEndpoint.Variable(
            variable,
            CheckedInt.addOrThrow(
              offset,
              nestedOffset,
              s"canonicalizing interval parameter offset $offset + $nestedOffset"
            )
          )
    // Other expression types throw, so isEmpty and complement fail on them instead of answering.
    case _ => throw UnsupportedOperationException("Unsupported expression type for canonicalization")

  /**
   * Decides whether the canonical interval contains no integer points.
   *
   * The left bounds are interpreted as a disjunction of lower bounds and the
   * right bounds as a disjunction of upper bounds. The routine first applies
   * the infinity shortcuts and then compares the strongest per-parameter and
   * constant bounds to detect emptiness in the remaining cases.
   *
   * Example:
   * {{{
   * // isEmpty(Interval(Seq(Const(1)), Seq(Const(0)))) == true
   * // isEmpty(Interval(Seq(Const(0)), Seq(Add(-1, Var(n)))) ) == false
   * }}}
   *
   * @param interval interval to test for emptiness
   * @return `true` when no integer points remain
   */
  def isEmpty(interval: Interval): Boolean =
    var leftHasPositiveInfinity = false
    var maximumLeftConstant     = Option.empty[Int]
    val maximumLeftOffsets      = HashMap.empty[NamedVariable, Int]

    interval.left.foreach: expression =>
      canonicalize(expression) match
        case CanonicalEndpoint.PositiveInfinity => leftHasPositiveInfinity = true
        case CanonicalEndpoint.NegativeInfinity => ()
        // Only the largest constant lower bound is kept, as the strongest one.
        case CanonicalEndpoint.Constant(value)  => maximumLeftConstant = Some(maximumLeftConstant.fold(value)(_.max(value)))
        case CanonicalEndpoint.Variable(variable, offset) =>
          maximumLeftOffsets.get(variable) match
            case Some(previousOffset) if previousOffset >= offset => ()
            case _ => maximumLeftOffsets.update(variable, offset)
    // A lower bound of positive infinity admits no integer, so the later comparisons are skipped.
    if leftHasPositiveInfinity then return true

    var rightHasNegativeInfinity = false
    var minimumRightConstant     = Option.empty[Int]
    val minimumRightOffsets      = HashMap.empty[NamedVariable, Int]

    interval.right.foreach: expression =>
      canonicalize(expression) match
        case CanonicalEndpoint.NegativeInfinity => rightHasNegativeInfinity = true
        case CanonicalEndpoint.PositiveInfinity => ()
        case CanonicalEndpoint.Constant(value)  => minimumRightConstant = Some(minimumRightConstant.fold(value)(_.min(value)))
        case CanonicalEndpoint.Variable(variable, offset) =>
          minimumRightOffsets.get(variable) match
            case Some(previousOffset) if previousOffset <= offset => ()
            case _ => minimumRightOffsets.update(variable, offset)
    // An upper bound of negative infinity likewise admits no integer.
    if rightHasNegativeInfinity then return true

    // A parameter whose strongest lower offset exceeds its weakest upper offset leaves no points.
    val leftOffsets = maximumLeftOffsets.iterator
    while leftOffsets.hasNext do
      val (variable, leftOffset) = leftOffsets.next()
      minimumRightOffsets.get(variable) match
        // Offsets are compared only within one parameter, for example n+3 above n+1.
        case Some(rightOffset) if leftOffset > rightOffset => return true
        case _ => ()

    // Bounds on different parameters, or a constant against a parameter, are never compared, so
    // such cases count as non-empty. With no constant on either side the result is false.
    maximumLeftConstant
      .flatMap(left => minimumRightConstant.map(right => left > right))
      .getOrElse(false)
