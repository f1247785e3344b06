/*
 * Computes images and preimages of interval guards under integer outputs that are either a
 * constant or parameter term, or the current value plus such a term. Each output is first
 * normalised into an IntervalAffineOutput, which records whether the current value appears and
 * holds a bias of one constant and at most one named variable. IntervalBias then moves each finite
 * interval bound by that bias, returning None on Int overflow or when the bias arithmetic cannot
 * be expressed with a single variable. Before any shift, guards are intersected with a helper
 * range so that no value reaches current + c outside Int.
 */
package Valbetec.internal.theories

import Valbetec.model.*
import Valbetec.spi.*

/**
 * Stands for constant + variable, where the variable, if present, has coefficient one.
 */
private[theories] final case class IntervalBias(constant: Int, variable: Option[NamedVariable]):
  def toExpr: Expr =
    variable match
      case None => Const(constant)
      case Some(v) =>
        // A zero constant with a variable gives a bare Var rather than Add(0, v); IntervalBias(3,
        // Some(p)) gives Add(3, Var(p)).
        if constant == 0 then Var(v)
        else Add(constant, Var(v))

  /**
   * At most one side may carry a variable, because two variable terms cannot be held in one bias;
   * that case and Int overflow both give None.
   */
  def plus(other: IntervalBias): Option[IntervalBias] =
    (variable, other.variable) match
      case (None, None) =>
        CheckedInt.add(constant, other.constant).map(IntervalBias(_, None))
      case (Some(v), None) =>
        CheckedInt.add(constant, other.constant).map(IntervalBias(_, Some(v)))
      case (None, Some(v)) =>
        CheckedInt.add(constant, other.constant).map(IntervalBias(_, Some(v)))
      case _ => None

  /**
   * Equal variables cancel, so (5, p) minus (2, p) is (3, None); subtracting a variable from a
   * constant-only bias, or subtracting different variables, gives None.
   */
  def minus(other: IntervalBias): Option[IntervalBias] =
    (variable, other.variable) match
      case (None, None) =>
        CheckedInt.subtract(constant, other.constant).map(IntervalBias(_, None))
      case (Some(v), None) =>
        CheckedInt.subtract(constant, other.constant).map(IntervalBias(_, Some(v)))
      case (Some(v), Some(w)) if v == w =>
        CheckedInt.subtract(constant, other.constant).map(IntervalBias(_, None))
      case _ => None

private[theories] object IntervalBias:
  val zero: IntervalBias = IntervalBias(0, None)

  /**
   * Nested additions fold their offsets: Add(2, Add(3, Var(p))) becomes IntervalBias(5, Some(p));
   * any other expression shape gives None.
   */
  def fromExpr(expr: Expr): Option[IntervalBias] =
    expr match
      case Const(value) => Some(IntervalBias(value, None))
      case Var(variable) => Some(IntervalBias(0, Some(variable)))
      case Add(offset, rhs) =>
        fromExpr(rhs).flatMap { bias =>
          CheckedInt.add(bias.constant, offset).map(c => bias.copy(constant = c))
        }
      case _ => None

private[theories] final case class IntervalAffineOutput(
    currentMultiplicity: CurrentMultiplicity,
    bias: IntervalBias
)

private[theories] object IntervalAffineOutput:
  /**
   * Matches on the simplified output, accepting current + term in either operand order; every
   * other shape gives None.
   */
  def from(output: IntOutputExpr): Option[IntervalAffineOutput] =
    output.simplify match
      case IntOutputExpr.Current =>
        Some(IntervalAffineOutput(CurrentMultiplicity.One, IntervalBias.zero))
      case IntOutputExpr.Const(value) =>
        Some(IntervalAffineOutput(CurrentMultiplicity.Zero, IntervalBias(value, None)))
      case IntOutputExpr.Param(variable) =>
        Some(IntervalAffineOutput(CurrentMultiplicity.Zero, IntervalBias(0, Some(variable))))
      case IntOutputExpr.Add(IntOutputExpr.Current, IntOutputExpr.Const(value)) =>
        Some(IntervalAffineOutput(CurrentMultiplicity.One, IntervalBias(value, None)))
      case IntOutputExpr.Add(IntOutputExpr.Const(value), IntOutputExpr.Current) =>
        Some(IntervalAffineOutput(CurrentMultiplicity.One, IntervalBias(value, None)))
      case IntOutputExpr.Add(IntOutputExpr.Current, IntOutputExpr.Param(variable)) =>
        Some(IntervalAffineOutput(CurrentMultiplicity.One, IntervalBias(0, Some(variable))))
      case IntOutputExpr.Add(IntOutputExpr.Param(variable), IntOutputExpr.Current) =>
        Some(IntervalAffineOutput(CurrentMultiplicity.One, IntervalBias(0, Some(variable))))
      case _ => None

private[theories] object IntervalGuardedOutputHelpers:
  /**
   * Inputs x for which x + offset stays within Int; offset 5 gives [Int.MinValue, Int.MaxValue -
   * 5], and offset -5 gives [Int.MinValue + 5, Int.MaxValue].
   */
  def checkedInputDomain(offset: Int): Interval =
    if offset == 0 then
      Interval.top
    else
      Interval(
        left = List(Const(
          if offset < 0 then CheckedInt.subtractOrThrow(
            Int.MinValue,
            offset,
            s"computing the checked input domain for offset $offset"
          )
          else Int.MinValue
        )),
        right = List(Const(
          if offset > 0 then CheckedInt.subtractOrThrow(
            Int.MaxValue,
            offset,
            s"computing the checked input domain for offset $offset"
          )
          else Int.MaxValue
        ))
      ).trim

  /**
   * Values that x + offset can take for an Int x; offset 5 gives [Int.MinValue + 5, Int.MaxValue],
   * and offset -5 gives [Int.MinValue, Int.MaxValue - 5].
   */
  def reachableOutputRange(offset: Int): Interval =
    if offset == 0 then
      Interval.top
    else
      Interval(
        left = List(Const(
          if offset > 0 then CheckedInt.addOrThrow(
            Int.MinValue,
            offset,
            s"computing the reachable output range for offset $offset"
          )
          else Int.MinValue
        )),
        right = List(Const(
          if offset < 0 then CheckedInt.addOrThrow(
            Int.MaxValue,
            offset,
            s"computing the reachable output range for offset $offset"
          )
          else Int.MaxValue
        ))
      ).trim

  /**
   * Infinite bounds are returned as they are; finite bounds go through IntervalBias, which rejects
   * shapes it cannot express.
   */
  def shiftExpr(expr: Expr, bias: IntervalBias): Option[Expr] = expr match
    case inf: Infinity => Some(inf)
    case other => IntervalBias.fromExpr(other).flatMap(_.plus(bias)).map(_.toExpr)

  def unshiftExpr(expr: Expr, bias: IntervalBias): Option[Expr] = expr match
    case inf: Infinity => Some(inf)
    case other => IntervalBias.fromExpr(other).flatMap(_.minus(bias)).map(_.toExpr)

  /**
   * If any bound fails to shift, the whole result is None; the bound is not silently dropped.
   */
  def shiftInterval(interval: Interval, bias: IntervalBias): Option[Interval] =
    val shiftedLeft = interval.left.map(shiftExpr(_, bias))
    val shiftedRight = interval.right.map(shiftExpr(_, bias))
    if shiftedLeft.forall(_.isDefined) && shiftedRight.forall(_.isDefined) then
      Some(Interval(shiftedLeft.flatten, shiftedRight.flatten).trim)
    else
      None

  /**
   * Mirrors shiftInterval, using minus so that a bias variable matching a bound's variable cancels
   * out.
   */
  def unshiftInterval(interval: Interval, bias: IntervalBias): Option[Interval] =
    val shiftedLeft = interval.left.map(unshiftExpr(_, bias))
    val shiftedRight = interval.right.map(unshiftExpr(_, bias))
    if shiftedLeft.forall(_.isDefined) && shiftedRight.forall(_.isDefined) then
      Some(Interval(shiftedLeft.flatten, shiftedRight.flatten).trim)
    else
      None

/**
 * Guarded output theory with interval guards and integer outputs.
 *
 * Image and preimage are only computed for outputs of the form `c`, `p`, `current + c` or
 * `current + p`; outputs that add a parameter to the current value, parameterized guards under
 * constant outputs and parameterized constant outputs in preimages yield `None`.
 */
private[Valbetec] def intervalGuardedOutputTheory(
    intervalBa: AutomatonTheory[Interval, Int, Assignment[Int]]
): ParameterizedGuardedOutputTheory[Interval, IntOutputExpr, Int, Assignment[Int]] =
  new ParameterizedGuardedOutputTheory[Interval, IntOutputExpr, Int, Assignment[Int]]:
    override def guardAlgebra: AutomatonTheory[Interval, Int, Assignment[Int]] = intervalBa
    override def outputAlgebra: ParameterizedOutputTheory[IntOutputExpr, Int, Assignment[Int]] = IntegerOutputTheory

    // A constant or parameter output maps any non-empty guard to the single point given by the
    // bias; current + c maps the guard, clipped to its checked input domain, by +c, so [0, 10]
    // under current + 3 becomes [3, 13].
    override def imageGuard(guard: Interval, output: IntOutputExpr): Option[Seq[Interval]] =
      IntervalAffineOutput.from(output).flatMap {
        case IntervalAffineOutput(CurrentMultiplicity.Zero, bias) =>
          if guard.variables.nonEmpty then
            None
          else if intervalBa.isEmpty(guard) then
            Some(Seq.empty)
          else
            Some(Seq(Interval(left = List(bias.toExpr), right = List(bias.toExpr)).trim))
        case IntervalAffineOutput(CurrentMultiplicity.One, bias) =>
          bias.variable match
            case Some(_) =>
              None
            case None =>
              if intervalBa.isEmpty(guard) then
                Some(Seq.empty)
              else
                // Clipping drops inputs whose sum would overflow; the guard [Int.MaxValue - 1,
                // Int.MaxValue] under + 5 leaves nothing and yields Seq.empty.
                intervalBa.meet(guard, IntervalGuardedOutputHelpers.checkedInputDomain(bias.constant)) match
                  case None =>
                    Some(Seq.empty)
                  case Some(interval) if intervalBa.isEmpty(interval) =>
                    Some(Seq.empty)
                  case Some(interval) =>
                    IntervalGuardedOutputHelpers.shiftInterval(interval, bias).map(Seq(_))
      }

    // For current + c, the guard is clipped to the range the output can reach and then shifted by
    // -c, so [10, 20] under current + 3 gives [7, 17]. For a constant output, the preimage is
    // either every input or no input.
    override def preimageGuard(guard: Interval, output: IntOutputExpr): Option[Seq[Interval]] =
      IntervalAffineOutput.from(output).flatMap {
        case IntervalAffineOutput(CurrentMultiplicity.One, bias) =>
          bias.variable match
            case Some(_) =>
              None
            case None =>
              if intervalBa.isEmpty(guard) then
                Some(Seq.empty)
              else
                // Clipping first keeps the unshifted bounds inside Int; [Int.MinValue, 0] under +
                // 5 becomes [Int.MinValue + 5, 0] before the shift back.
                intervalBa.meet(guard, IntervalGuardedOutputHelpers.reachableOutputRange(bias.constant)) match
                  case None =>
                    Some(Seq.empty)
                  case Some(interval) if intervalBa.isEmpty(interval) =>
                    Some(Seq.empty)
                  case Some(interval) =>
                    IntervalGuardedOutputHelpers.unshiftInterval(interval, bias).map(Seq(_))
        case IntervalAffineOutput(CurrentMultiplicity.Zero, bias) =>
          bias.variable match
            case Some(_) =>
              None
            case None =>
              if guard.variables.nonEmpty then
                None
              else
                // Checks whether the constant c lies in the guard by meeting the guard with the
                // single-point interval [c, c].
                intervalBa.meet(guard, Interval(left = List(bias.toExpr), right = List(bias.toExpr)).trim) match
                  case Some(intersection) if !intervalBa.isEmpty(intersection) =>
                    // The output ignores the current value, so when c satisfies the guard every
                    // input does too.
                    Some(Seq(Interval.top))
                  case _ =>
                    Some(Seq.empty)
      }
