/*
 * Implements a Boolean algebra over closed ranges of UTF-16 code units from 0 to 0xFFFF, where
 * each Interval label carries lists of lower-bound and upper-bound expressions. Most operations
 * first reduce a label through concreteBoundsPacked, which evaluates the expressions, keeps the
 * tightest bound on each side, clips to the domain and returns a packed Long or a sentinel for an
 * empty range. Set operations then work on plain integer pairs and build results with canonical,
 * which uses one constant per side. Labels containing variables are rejected with
 * IllegalArgumentException rather than evaluated.
 */
package Valbetec.internal.theories

import scala.annotation.tailrec

import Valbetec.model.*
import Valbetec.spi.{NamedVariable, TheoryOwner}

private[Valbetec] final class Utf16IntervalAlgebra
    extends BooleanAlgebra[Interval, Char16]:
  import Utf16IntervalAlgebra.*

  override val theoryOwner: TheoryOwner = Utf16TheoryOwner.utf16

  /**
   * Keeps infinities apart from finite values, so an unbounded side imposes no limit while an
   * infinity on the wrong side empties the label.
   */
  private enum BoundValue:
    case NegativeInfinity
    case PositiveInfinity
    case Finite(value: Long)

  // Sentinels returned by the packed-bounds helpers instead of a packed pair.
  private final val NoConcreteBounds = -1L
  /**
   * Packed pairs are never negative, because both halves lie in 0..0xFFFF, so neither sentinel can
   * collide with a real range.
   */
  private final val NotConstant = -2L

  // The lower bound sits above the low 16 bits, the upper bound in them.
  private inline def packBounds(lower: Int, upper: Int): Long =
    (lower.toLong << 16) | upper.toLong

  /**
   * For example, packBounds(0x41, 0x5A) is 0x41005A, which gives 0x41 here and 0x5A from
   * unpackUpper.
   */
  private inline def unpackLower(bounds: Long): Int =
    (bounds >>> 16).toInt

  private inline def unpackUpper(bounds: Long): Int =
    (bounds & 0xFFFFL).toInt

  override val top: Interval = Top
  override val bottom: Interval = Bottom

  /**
   * A canonical label with an in-domain, non-empty range is returned as is. Anything else is
   * evaluated and rebuilt, so [-5, 70000] becomes [0, 0xFFFF] and [1, 0] yields None.
   */
  override def normalize(label: Interval): Option[Interval] =
    label match
      case Interval(Seq(Const(lower)), Seq(Const(upper)))
          if MinValue <= lower && upper <= MaxValue && lower <= upper =>
        Some(label)
      case _ =>
        val bounds = concreteBoundsPacked(label)
        if bounds == NoConcreteBounds then None
        else Some(canonical(unpackLower(bounds), unpackUpper(bounds)))

  private def canonical(lower: Int, upper: Int): Interval =
    Interval(List(Const(lower)), List(Const(upper)))

  private def normalizeOrBottom(label: Interval): Interval =
    normalize(label).getOrElse(bottom)

  def range(lower: Int, upper: Int): Interval =
    normalizeOrBottom(canonical(lower, upper))

  override def labelParams(label: Interval): Set[NamedVariable] =
    label.variables

  /**
   * True for a single constant pair, or when no bound expression is a Var or an Add chain ending
   * in a Var.
   */
  override def checkParam(label: Interval): Boolean =
    @tailrec
    def parameterFree(expression: Expr): Boolean = expression match
      case Var(_) => false
      case Add(_, rhs) => parameterFree(rhs)
      case _ => true
    constantBoundsPacked(label) != NotConstant ||
      (label.left.forall(parameterFree) && label.right.forall(parameterFree))

  private def concreteBounds(label: Interval): Option[(Int, Int)] =
    val bounds = concreteBoundsPacked(label)
    Option.when(bounds != NoConcreteBounds)(unpackLower(bounds) -> unpackUpper(bounds))

  /**
   * Takes the maximum of all lower expressions and the minimum of all upper expressions. For
   * example, lowers [Const(3), Add(2, Const(4))] with uppers [+infinity, Const(9)] give [6, 9].
   */
  private def concreteBoundsPacked(label: Interval): Long =
    val constant = constantBoundsPacked(label)
    if constant != NotConstant then
      constant
    else
      requireParameterFree(label)
      var lower = MinValue.toLong
      var upper = MaxValue.toLong
      var impossible = false
      val lowerIt = label.left.iterator
      while lowerIt.hasNext && !impossible do
        evaluateBound(lowerIt.next()) match
          // A lower bound of positive infinity admits no code unit, so the label is empty.
          case BoundValue.PositiveInfinity =>
            impossible = true
          case BoundValue.NegativeInfinity =>
            ()
          case BoundValue.Finite(value) =>
            lower = math.max(lower, value)
      val upperIt = label.right.iterator
      while upperIt.hasNext && !impossible do
        evaluateBound(upperIt.next()) match
          // An upper bound of negative infinity likewise leaves nothing.
          case BoundValue.NegativeInfinity =>
            impossible = true
          case BoundValue.PositiveInfinity =>
            ()
          case BoundValue.Finite(value) =>
            upper = math.min(upper, value)
      if impossible then NoConcreteBounds
      else
        lower = math.max(lower, MinValue.toLong)
        upper = math.min(upper, MaxValue.toLong)
        // After clipping, both ends fit the 16-bit packed halves; crossed bounds mean the label is
        // empty.
        if lower > upper then NoConcreteBounds else packBounds(lower.toInt, upper.toInt)

  /**
   * Fast path for the single-constant form: it clips and packs directly, or answers NotConstant so
   * the caller evaluates expressions.
   */
  private def constantBoundsPacked(label: Interval): Long =
    label match
      case Interval(Seq(Const(lower)), Seq(Const(upper))) =>
        val clippedLower = math.max(MinValue, lower)
        val clippedUpper = math.min(MaxValue, upper)
        if clippedLower > clippedUpper then NoConcreteBounds
        else packBounds(clippedLower, clippedUpper)
      case _ =>
        NotConstant

  private def requireParameterFree(label: Interval): Unit =
    if !checkParam(label) then
      throw new IllegalArgumentException(s"UTF-16 interval label $label contains parameters")

  /**
   * Add adds its offset to the evaluated right-hand side in Long arithmetic; an infinity absorbs
   * the offset unchanged.
   */
  private def evaluateBound(expression: Expr): BoundValue =
    expression match
      case Const(value) =>
        BoundValue.Finite(value)
      case Infinity(sign) =>
        if sign then BoundValue.PositiveInfinity else BoundValue.NegativeInfinity
      case Var(_) =>
        throw new IllegalArgumentException("UTF-16 interval labels cannot contain parameters")
      case addition: Add =>
        val (offset, rhs) = Add.unapply(addition: Expr).get
        evaluateBound(rhs) match
          case BoundValue.Finite(value) =>
            BoundValue.Finite(value + offset)
          case other =>
            other

  override def isEmpty(label: Interval): Boolean =
    concreteBoundsPacked(label) == NoConcreteBounds

  /**
   * An empty label overlaps nothing; otherwise each range must start no later than the other ends.
   */
  override def overlaps(left: Interval, right: Interval): Boolean =
    val leftBounds = concreteBoundsPacked(left)
    val rightBounds = concreteBoundsPacked(right)
    leftBounds != NoConcreteBounds &&
    rightBounds != NoConcreteBounds &&
    unpackLower(leftBounds) <= unpackUpper(rightBounds) &&
    unpackLower(rightBounds) <= unpackUpper(leftBounds)

  override def asLabel(character: Char16): Interval =
    Interval(List(Const(Char16.value(character))), List(Const(Char16.value(character))))

  override def chooseWitness(label: Interval): Option[Char16] =
    // The witness is the lowest code unit of the range.
    concreteBounds(label).map { case (lower, _) => Char16.unsafe(lower) }

  override def restrictToCharacter(label: Interval, character: Char16): Option[Interval] =
    if contains(label, character) then Some(asLabel(character)) else None

  override def acceptsCharacter(label: Interval, character: Char16): Boolean =
    contains(label, character)

  def contains(label: Interval, character: Char16): Boolean =
    val bounds = concreteBoundsPacked(label)
    bounds != NoConcreteBounds &&
      unpackLower(bounds) <= Char16.value(character) &&
      Char16.value(character) <= unpackUpper(bounds)

  def containsInt(label: Interval, character: Int): Boolean =
    Char16.from(character).exists(contains(label, _))

  /**
   * Intersects by raising the lower and lowering the upper bound. No arguments, or any empty
   * label, gives None, and any parameter throws first. For example, [10, 50] and [40, 90] give
   * [40, 50], while [10, 20] and [30, 40] cross and give None.
   */
  override def meet(labels: Interval*): Option[Interval] =
    if labels.isEmpty then None
    else
      labels.foreach(requireParameterFree)
      var lower = MinValue
      var upper = MaxValue
      val it = labels.iterator
      while it.hasNext && lower <= upper do
        concreteBounds(it.next()) match
          case Some((nextLower, nextUpper)) =>
            lower = math.max(lower, nextLower)
            upper = math.min(upper, nextUpper)
          case None =>
            return None
      Option.when(lower <= upper)(canonical(lower, upper))

  /**
   * Returns the gaps on each side, each one only when it is non-empty. [0x41, 0x5A] yields [0,
   * 0x40] and [0x5B, 0xFFFF], top yields nothing, and an empty label yields top.
   */
  override def complement(label: Interval): Seq[Interval] =
    concreteBounds(label) match
      case None =>
        Seq(top)
      case Some((lower, upper)) =>
        Vector(
          Option.when(lower > MinValue)(canonical(MinValue, lower - 1)),
          Option.when(upper < MaxValue)(canonical(upper + 1, MaxValue))
        ).flatten

  /**
   * Drops empty labels, sorts the rest by lower bound, then merges ranges that overlap or touch in
   * one pass. The +1 below makes [1, 5] and [6, 9] merge, so with [20, 30] the result is [1, 9]
   * and [20, 30].
   */
  override def join(labels: Interval*): Seq[Interval] =
    val sorted = labels.iterator.flatMap(concreteBounds).toVector.sorted
    if sorted.isEmpty then Seq.empty
    else
      val out = Vector.newBuilder[Interval]
      var currentLower = sorted.head._1
      var currentUpper = sorted.head._2
      sorted.tail.foreach { case (lower, upper) =>
        if lower <= currentUpper + 1 then currentUpper = math.max(currentUpper, upper)
        else
          out += canonical(currentLower, currentUpper)
          currentLower = lower
          currentUpper = upper
      }
      out += canonical(currentLower, currentUpper)
      out.result()

  /**
   * Cuts the domain at each lower bound and each upper bound plus one, so consecutive cuts give
   * disjoint pieces that cover 0..0xFFFF. One predicate [10, 20] gives cuts 0, 10, 21, 0x10000 and
   * the pieces [0, 9], [10, 20], [21, 0xFFFF].
   */
  override def minterms(predicates: Seq[Interval]): Seq[Interval] =
    val bounded = predicates.iterator.flatMap(concreteBounds).toVector.distinct
    if bounded.isEmpty then Seq(top)
    else
      val cuts = (Iterator(MinValue, MaxValue + 1) ++ bounded.iterator.flatMap { case (lower, upper) =>
        Iterator(lower, upper + 1)
      }).toVector.distinct.sorted
      cuts
        .sliding(2)
        .collect {
          case Seq(lower, endExclusive) if lower < endExclusive =>
            canonical(lower, endExclusive - 1)
        }
        .toVector

  /**
   * An empty candidate counts as contained even in an empty container; a non-empty candidate needs
   * a non-empty container that spans it.
   */
  def containsLabel(container: Interval, candidate: Interval): Boolean =
    concreteBounds(candidate) match
      case None =>
        true
      case Some((candidateLower, candidateUpper)) =>
        concreteBounds(container) match
          case Some((lower, upper)) =>
            lower <= candidateLower && candidateUpper <= upper
          case None =>
            false

  def subtract(label: Interval, removed: Interval): Seq[Interval] =
    subtract(label, Seq(removed))

  /**
   * Removes each non-empty exclusion from every remaining piece, splitting a piece that surrounds
   * it: [0, 100] minus [40, 60] gives [0, 39] and [61, 100]. The .get calls hold because normalize
   * yields only non-empty ranges and each piece is built non-empty.
   */
  def subtract(label: Interval, removed: Seq[Interval]): Seq[Interval] =
    removed.iterator.flatMap(normalize).foldLeft(normalize(label).toSeq) { (pieces, exclusion) =>
      val (excludeLower, excludeUpper) = concreteBounds(exclusion).get
      pieces.flatMap { piece =>
        val (lower, upper) = concreteBounds(piece).get
        if excludeUpper < lower || upper < excludeLower then Seq(piece)
        else
          Vector(
            Option.when(lower < excludeLower)(canonical(lower, excludeLower - 1)),
            Option.when(excludeUpper < upper)(canonical(excludeUpper + 1, upper))
          ).flatten
      }
    }

  def enumerate(label: Interval): Iterator[Char16] =
    concreteBounds(label).iterator.flatMap { case (lower, upper) =>
      Iterator.range(lower, upper + 1).map(Char16.unsafe)
    }

  /**
   * A point inside gives up to three pieces with the point alone in the middle, so [10, 20] split
   * at 10 gives [10, 10] and [11, 20]. A point outside returns the range unchanged.
   */
  def split(label: Interval, point: Char16): Seq[Interval] =
    concreteBounds(label) match
      case None =>
        Seq.empty
      case Some((lower, upper)) =>
        val p = Char16.value(point)
        if p < lower || p > upper then Seq(canonical(lower, upper))
        else
          Vector(
            Option.when(lower < p)(canonical(lower, p - 1)),
            Some(canonical(p, p)),
            Option.when(p < upper)(canonical(p + 1, upper))
          ).flatten

  /**
   * Clamps each shifted end into the domain, so a range pushed past an edge collapses onto it:
   * [0xFFF0, 0xFFFF] shifted by 100 becomes [0xFFFF, 0xFFFF].
   */
  def shiftClamped(label: Interval, offset: Int): Interval =
    concreteBounds(label) match
      case None =>
        bottom
      case Some((lower, upper)) =>
        def clamp(value: Long): Int =
          math.max(MinValue.toLong, math.min(MaxValue.toLong, value)).toInt
        canonical(clamp(lower.toLong + offset), clamp(upper.toLong + offset))

  /**
   * Clips instead of clamping: shifting [0xFFF0, 0xFFFF] by 8 gives [0xFFF8, 0xFFFF], but by 100
   * nothing remains and the result is None.
   */
  def translateWithinDomain(label: Interval, offset: Int): Option[Interval] =
    concreteBounds(label).flatMap { case (lower, upper) =>
      val shiftedLower = lower.toLong + offset
      val shiftedUpper = upper.toLong + offset
      val clippedLower = math.max(MinValue.toLong, shiftedLower)
      val clippedUpper = math.min(MaxValue.toLong, shiftedUpper)
      Option.when(clippedLower <= clippedUpper)(
        canonical(clippedLower.toInt, clippedUpper.toInt)
      )
    }

private[Valbetec] object Utf16IntervalAlgebra:
  final val MinValue: Int = 0
  final val MaxValue: Int = 0xFFFF

  private val Top: Interval = Interval(List(Const(MinValue)), List(Const(MaxValue)))
  /**
   * The lower bound lies above the upper bound, so every bounds check treats this label as empty.
   */
  private val Bottom: Interval = Interval(List(Const(1)), List(Const(0)))

  val default: Utf16IntervalAlgebra = new Utf16IntervalAlgebra
