/*
 * Computes, as SMT formulas, the image and preimage of guards under integer output expressions
 * built from the current value, constants, parameters and addition. Outputs are first reduced to
 * an affine form that counts how often the current value occurs, and imageGuard uses that count to
 * choose between a point formula, an inverse substitution, or giving up. Every encoded sum carries
 * an Int-range side condition, so inputs whose output would overflow 32 bits are excluded.
 * Normalized results come back as a Seq that is empty exactly when the guard algebra finds the
 * formula empty.
 */
package Valbetec.internal.theories

import Valbetec.internal.smt.Context.{bmgr, imgr}
import Valbetec.internal.smt.Encoding
import Valbetec.spi.{AutomatonTheory, ParameterizedGuardedOutputTheory}
import Valbetec.model.{Assignment, IntOutputExpr}
import Valbetec.model.IntOutputExpr.{Add, Const, Current, Param}
import org.sosy_lab.java_smt.api.{BooleanFormula, NumeralFormula}
import org.sosy_lab.java_smt.api.NumeralFormula.IntegerFormula

import scala.jdk.CollectionConverters.*

import CurrentMultiplicity.{Many, One, Zero}

// Internal normal form for output expressions:
// `currentMultiplicity * current + bias`
final private[theories] case class SMTAffineOutput(
  currentMultiplicity: CurrentMultiplicity,
  bias: IntOutputExpr,
)

private[theories] object SMTAffineOutput:
  /**
   * Returns None when the expression uses the current value in a way this form cannot hold. A
   * Current leaf counts once with bias 0, so Add(Current, Const(4)), if simplify leaves it so,
   * becomes multiplicity One with bias 0+4.
   */
  def from(output: IntOutputExpr): Option[SMTAffineOutput] =
    output.simplify match
      case Current =>
        Some(SMTAffineOutput(One, IntOutputExpr.const(0)))
      case Const(value) =>
        Some(SMTAffineOutput(Zero, IntOutputExpr.const(value)))
      case Param(v) =>
        Some(SMTAffineOutput(Zero, IntOutputExpr.param(v)))
      case Add(lhs, rhs) =>
        for
          left <- from(lhs)
          right <- from(rhs)
          multiplicity = left.currentMultiplicity + right.currentMultiplicity
          // This filter makes the comprehension yield None when the combined multiplicity is Many;
          // either side being None also gives None.
          if multiplicity != Many
        yield SMTAffineOutput(
          currentMultiplicity = multiplicity,
          bias = IntOutputExpr.add(left.bias, right.bias),
        )

// `isDefined` holds when every intermediate sum of `term` stays within the Int range.
final private[theories] case class SMTCheckedOutput(
  term: IntegerFormula,
  isDefined: BooleanFormula,
)

private[theories] object SMTGuardedOutputHelpers:
  def isInt(term: NumeralFormula.IntegerFormula): BooleanFormula =
    bmgr.and(
      Seq(
        imgr.greaterOrEquals(term, imgr.makeNumber(Int.MinValue.toLong)),
        imgr.lessOrEquals(term, imgr.makeNumber(Int.MaxValue.toLong)),
      ).asJava
    )

  /**
   * Encodes the expression in unbounded SMT integer arithmetic with no overflow condition;
   * imageGuard uses it only for the bias.
   */
  def encodeOutput(
    output: IntOutputExpr,
    current: NumeralFormula.IntegerFormula,
  ): NumeralFormula.IntegerFormula =
    output.simplify match
      case Current =>
        current
      case Const(value) =>
        imgr.makeNumber(value.toLong)
      case Param(v) =>
        Encoding.parameter(v)
      case Add(lhs, rhs) =>
        imgr.add(encodeOutput(lhs, current), encodeOutput(rhs, current))

  /**
   * Leaves add no condition, and each Add conjoins its children's conditions with an Int-range
   * check on its own sum. For example, Const(2)+Param(p) yields term 2+p with isDefined being true
   * and true and 2+p within Int.
   */
  def encodeCheckedOutput(
    output: IntOutputExpr,
    current: NumeralFormula.IntegerFormula,
  ): SMTCheckedOutput =
    output.simplify match
      case Current =>
        SMTCheckedOutput(current, bmgr.makeTrue())
      case Const(value) =>
        SMTCheckedOutput(imgr.makeNumber(value.toLong), bmgr.makeTrue())
      case Param(v) =>
        SMTCheckedOutput(Encoding.parameter(v), bmgr.makeTrue())
      case Add(lhs, rhs) =>
        val left = encodeCheckedOutput(lhs, current)
        val right = encodeCheckedOutput(rhs, current)
        val sum = imgr.add(left.term, right.term)
        SMTCheckedOutput(
          term = sum,
          isDefined = bmgr.and(Seq(left.isDefined, right.isDefined, isInt(sum)).asJava),
        )

  def normalize(
    formulaBa: AutomatonTheory[BooleanFormula, Int, Assignment[Int]],
    formula: BooleanFormula,
  ): Seq[BooleanFormula] =
    // Uses the guard algebra's emptiness check, so an unsatisfiable result becomes an empty
    // sequence rather than a single empty guard.
    if formulaBa.isEmpty(formula) then Seq.empty else Seq(formula)

private[Valbetec] def smtGuardedOutputTheory(
  formulaBa: AutomatonTheory[BooleanFormula, Int, Assignment[Int]]
): ParameterizedGuardedOutputTheory[
  BooleanFormula,
  IntOutputExpr,
  Int,
  Assignment[Int],
] =
  import SMTGuardedOutputHelpers.{encodeCheckedOutput, encodeOutput, isInt}

  new ParameterizedGuardedOutputTheory[
      BooleanFormula,
      IntOutputExpr,
      Int,
      Assignment[Int],
    ]:
    override def guardAlgebra = formulaBa
    override def outputAlgebra = IntegerOutputTheory

    override def imageGuard(
      guard: BooleanFormula,
      output: IntOutputExpr,
    ): Option[Seq[BooleanFormula]] =
      // A non-affine output makes the whole result None, even when the guard is empty.
      SMTAffineOutput.from(output).flatMap {
        case SMTAffineOutput(multiplicity, bias) =>
          if formulaBa.isEmpty(guard) then Some(Seq.empty)
          else
            multiplicity match
              case Zero =>
                // A constant output has a single-value image, which is built only when the guard
                // has no label parameters; with parameters the result is None.
                if formulaBa.labelParams(guard).nonEmpty then None
                else
                  val current = Encoding.currentSymbol
                  // The guard itself is not conjoined because it was already found nonempty, so
                  // the image is the point current = output, provided no intermediate sum
                  // overflows.
                  val checkedOutput = encodeCheckedOutput(output, current)
                  val pointFormula = bmgr.and(
                    Seq(
                      imgr.equal(current, checkedOutput.term),
                      checkedOutput.isDefined,
                    ).asJava
                  )
                  Some(SMTGuardedOutputHelpers.normalize(formulaBa, pointFormula))

              case One =>
                // For `y = x + b`, the image is `guard[x := y - b]`.
                val current = Encoding.currentSymbol
                // With output x+3 the bias is 3, so the inverse term is y-3 and the image is
                // guard[x:=y-3] and y-3 within Int and every sum of (y-3)+3 within Int.
                val inverseTerm = imgr.subtract(current, encodeOutput(bias, current))
                val checkedOutput = encodeCheckedOutput(output, inverseTerm)
                val imageFormula = bmgr.and(
                  Seq(
                    Encoding.substituteCurrent(guard, inverseTerm),
                    isInt(inverseTerm),
                    checkedOutput.isDefined,
                  ).asJava
                )
                Some(SMTGuardedOutputHelpers.normalize(formulaBa, imageFormula))

              case Many =>
                None
      }

    override def preimageGuard(
      guard: BooleanFormula,
      output: IntOutputExpr,
    ): Option[Seq[BooleanFormula]] =
      // Substitutes the output for the current value in the guard, so guard x>5 with output x+1
      // gives x+1>5 conjoined with x+1 within Int; unlike imageGuard, this always returns Some.
      val checkedOutput = encodeCheckedOutput(output, Encoding.currentSymbol)
      val preimageFormula = bmgr.and(
        Seq(
          Encoding.substituteCurrent(guard, checkedOutput.term),
          checkedOutput.isDefined,
        ).asJava
      )
      Some(SMTGuardedOutputHelpers.normalize(formulaBa, preimageFormula))
