/*
 * Represents interval bounds as small expression trees (integer constants, signed infinities,
 * variables, and a constant offset added to an expression) and builds an Interval whose lower
 * bound is the maximum of its left expressions and whose upper bound is the minimum of its right
 * ones. The Add factory folds offsets as it builds, so renaming and instantiation keep endpoints
 * in a compact form. Intervals are evaluated against an optional variable assignment, instantiated
 * with known values, intersected by merging their bound lists, and trimmed of redundant infinities
 * and constants before printing.
 */
package Valbetec.model

import Valbetec.spi.NamedVariable

sealed trait Expr extends Ordered[Expr]:
  def evaluate(assignment: Option[Assignment[Int]]): Int
  /**
   * Only constants and infinities are ordered; -∞ sorts below +∞ because false < true. Same-sign
   * infinities are matched first, so the later one-sided cases only meet a finite constant. Any
   * pair involving a Var or Add that no earlier case catches throws.
   */
  override def compare(that: Expr): Int = 
    (this, that) match
      case (Const(v1), Const(v2)) => v1.compare(v2)
      case (Infinity(p1), Infinity(p2)) => p1.compare(p2)
      case (Infinity(true), _) => 1
      case (_, Infinity(true)) => -1
      case (Infinity(false), _) => -1
      case (_, Infinity(false)) => 1
      case _ => throw new UnsupportedOperationException("Symbolic comparison not implemented")
  def simplify: Expr = this

/**
 * None marks an endpoint with no concrete value (an infinity, an unbound variable or no
 * assignment), so callers can drop it instead of failing as evaluate would. Add recurses only into
 * its right side, because the left is always a plain Int offset.
 */
private[model] def tryEval(e: Expr, asg: Option[Assignment[Int]]): Option[Int] = e match
  case Const(v) => Some(v)
  case Infinity(_) => None
  case Var(nv) => asg.flatMap(_.values.get(nv))
  case Add(lhs, rhs) => tryEval(rhs, asg).map(CheckedInt.addOrThrow(lhs, _, s"evaluating interval endpoint $e"))
  case _ => None

case class Const(value: Int) extends Expr {
  def evaluate(assignment: Option[Assignment[Int]]): Int = value
  override def toString: String = value.toString
}
case class Infinity(positive: Boolean) extends Expr {
  def evaluate(assignment: Option[Assignment[Int]]): Int = throw new UnsupportedOperationException("Infinity cannot be evaluated to a concrete value")
  override def toString: String = if (positive) "+∞" else "-∞"
}

case class Var(nv: NamedVariable) extends Expr {
  def evaluate(assignment: Option[Assignment[Int]]): Int = {
    assignment match {
      case Some(assign) =>
        assign.values.get(nv) match {
          case Some(value) => value
          case None => throw new IllegalArgumentException(s"No value assigned to variable $nv")
        }
      case None => throw new IllegalArgumentException("No assignment provided for variable evaluation")
    }
  }

  override def toString: String = s"$nv"
}

/**
 * The private constructor pushes callers through the companion apply, so a stored Add is never
 * wrapped around a constant, an infinity or another Add.
 */
final case class Add private(lhs: Int, rhs: Expr) extends Expr:
  override def toString: String = s"($lhs + $rhs)"
  def evaluate(assignment: Option[Assignment[Int]]): Int = rhs match {
    case Infinity(_) => throw new UnsupportedOperationException("Infinity cannot be evaluated")
    case _ =>
      val value = rhs.evaluate(assignment)
      CheckedInt.addOrThrow(lhs, value, s"evaluating interval endpoint $this")
  }

object Add:
  private def unsafe(lhs: Int, rhs: Expr): Add = new Add(lhs, rhs)

  // Folds constants and nested offsets; a zero offset yields the bare expression
  def apply(lhs: Int, rhs0: Expr): Expr = rhs0.simplify match
    case Infinity(p) => Infinity(p)
    case Const(c) =>
      Const(CheckedInt.addOrThrow(lhs, c, s"folding interval constants $lhs and $c"))
    case Add(k2, e2) =>
      Add(CheckedInt.addOrThrow(lhs, k2, s"folding interval offsets $lhs and $k2"), e2)
    case e =>
      if lhs == 0 then e else Add.unsafe(lhs, e)

  def unapply(e: Expr): Option[(Int, Expr)] = e match
    case a: Add => Some((a.lhs, a.rhs))
    case _      => None

case class Interval(left: Seq[Expr], right: Seq[Expr]):
  def renameVariables(renamer: NamedVariable => NamedVariable): Interval = {
    def renameInExpr(expr: Expr): Expr = expr match {
      case Var(nv) => Var(renamer(nv))
      // Rebuilding through Add.apply keeps offsets folded after renaming.
      case Add(lhs, rhs) => Add(lhs, renameInExpr(rhs))
      case c: Const => c
      case i: Infinity => i
      case _ => expr
    }
    
    val newLeft = left.map(renameInExpr)
    val newRight = right.map(renameInExpr)
    Interval(newLeft, newRight)
  }

  def variables: Set[NamedVariable] = {
    def extractVars(expr: Expr): Set[NamedVariable] = expr match {
      case Var(nv) => Set(nv)
      case Add(_, rhs) => extractVars(rhs)
      case _ => Set.empty
    }
    
    left.flatMap(extractVars).toSet ++ right.flatMap(extractVars).toSet
  }
  /**
   * Unevaluable endpoints are skipped, so a side with none gives None. With left [2, x] and x = 5,
   * the lower bound is 5.
   */
  def evaluateWithAssignment(assignment: Option[Assignment[Int]]): (Option[Int], Option[Int]) =
    val lowerVals = left .flatMap(e => tryEval(e, assignment))
    val upperVals = right.flatMap(e => tryEval(e, assignment))

    val lowerOpt: Option[Int] = if lowerVals.isEmpty then None else Some(lowerVals.max)
    val upperOpt: Option[Int] = if upperVals.isEmpty then None else Some(upperVals.min)

    (lowerOpt, upperOpt) match
      case (Some(lo), Some(hi)) if lo > hi => (None, None)
      case _                               => ()
    (lowerOpt, upperOpt)

  def instantiate(params: Assignment[Int]): Interval = {
    def instantiateExpr(expr: Expr): Expr = expr match {
      case v @ Var(nv) => 
        params.values.get(nv).map(Const(_)).getOrElse(v)
      // Add.apply folds the instantiated constant, so offset 1 over x = 3 gives Const(4). With x =
      // Int.MaxValue the sum overflows, and since the Long sum is positive the endpoint becomes
      // +∞.
      case Add(lhs, rhs) => instantiateExpr(rhs) match {
        // A folded endpoint past an end of the Int range means the infinity on that side.
        case Const(c) if CheckedInt.add(lhs, c).isEmpty => Infinity(lhs.toLong + c > 0)
        case folded => Add(lhs, folded)
      }
      case c: Const => c
      case i: Infinity => i
      case other => other
    }
    
    Interval(left.map(instantiateExpr), right.map(instantiateExpr)).trim
  }

  /**
   * Acts as an intersection. Only constant endpoints can prove it empty: [3; 10] merged with [12;
   * 20] has max left 12 > min right 10, giving None. Symbolic bounds always yield Some.
   */
  def merge(other: Interval): Option[Interval] =
    val newLeft = left ++ other.left
    val newRight = right ++ other.right
    
    val leftConstants = newLeft.collect { case Const(v) => v }
    val rightConstants = newRight.collect { case Const(v) => v }
    
    if (leftConstants.nonEmpty && rightConstants.nonEmpty) then
      val maxLeft = leftConstants.max
      val minRight = rightConstants.min
      if (maxLeft > minRight) then None
      else Some(Interval(newLeft, newRight).trim)
    else Some(Interval(newLeft, newRight).trim)

  /**
   * A +∞ lower bound or a -∞ upper bound admits no value. Otherwise a missing bound imposes no
   * limit, because forall on None is true.
   */
  def contains(value: Int, assignment: Option[Assignment[Int]]): Boolean = {
    if (left.contains(Infinity(true)) || right.contains(Infinity(false))) then false
    else {
      val (lower, upper) = evaluateWithAssignment(assignment)
      lower.forall(value >= _) && upper.forall(value <= _)
    }
  }
  
  /**
   * Each side with more than one expression drops its neutral infinity, keeps only the tightest
   * constant and removes duplicates. If nothing is left, the infinity is restored. Left [-∞, 2, 7,
   * x] becomes [7, x]; single-element sides are untouched.
   */
  def trim: Interval =
    def trimLeft(es: Seq[Expr]): Seq[Expr] = {
      if (es.size <= 1) then es
      else
        val noNegInf = es.filter {
          case Infinity(false) => false
          case _ => true
        }
        
        val (consts, rest) = noNegInf.partition {
          case Const(_) => true
          case _ => false
        }
        val foldedConst = consts.collect { case Const(v) => v } match
          case Nil => Nil
          case vs  => List(Const(vs.max))
        val result = (foldedConst ++ rest).distinct
        if (result.nonEmpty) result else Seq(Infinity(false))
    }
    
    def trimRight(es: Seq[Expr]): Seq[Expr] = {
      if (es.size <= 1) then es
      else
        val noPosInf = es.filter {
          case Infinity(true) => false
          case _ => true
        }
        
        val (consts, rest) = noPosInf.partition {
          case Const(_) => true
          case _ => false
        }
        val foldedConst = consts.collect { case Const(v) => v } match
          case Nil => Nil
          case vs  => List(Const(vs.min))
        val result = (foldedConst ++ rest).distinct
        if (result.nonEmpty) result else Seq(Infinity(true))
    }

    Interval(trimLeft(left), trimRight(right))

  /**
   * A side with one bound prints bare; several print as max(...) or min(...), e.g. [max(7, x);
   * 10].
   */
  override def toString: String =
    val t = trim
    def fmtSide(es: Seq[Expr], isLeft: Boolean): String = es match
      case Seq(e) => e.toString
      case es     =>
        val fun = if isLeft then "max" else "min"
        s"$fun(${es.mkString(", ")})"
    s"[${fmtSide(t.left, true)}; ${fmtSide(t.right, false)}]"

object Interval:
  /**
   * Unbounded on both sides, so contains accepts every Int.
   */
  val top: Interval = Interval(Seq(Infinity(false)), Seq(Infinity(true)))
