package Valbetec.internal.smt

import org.sosy_lab.java_smt.api.{BooleanFormula, Model, NumeralFormula}

import scala.jdk.CollectionConverters.*

/** Keeps the integer variables of SMT formulas inside the 32-bit range of `Int`. */
private[Valbetec] object IntDomain {
    import Context.*

    /**
     * Conjoins the formula with Int.MinValue <= v <= Int.MaxValue for each integer variable in it.
     * Compound terms such as sums stay unbounded.
     */
    def constrain(formula: BooleanFormula): BooleanFormula = {
        val bounds = fmgr.extractVariables(formula).values().asScala.toSeq.collect {
            case variable: NumeralFormula.IntegerFormula =>
                bmgr.and(
                    imgr.greaterOrEquals(variable, imgr.makeNumber(Int.MinValue.toLong)),
                    imgr.lessOrEquals(variable, imgr.makeNumber(Int.MaxValue.toLong))
                )
        }
        bmgr.and((formula +: bounds).asJava)
    }

    /**
     * The model's value of the term as an Int; a term the model leaves unevaluated reads as 0, and
     * a value outside the Int range throws ArithmeticException instead of wrapping.
     */
    def checkedModelInt(term: NumeralFormula.IntegerFormula, model: Model): Int =
        Option(model.evaluate(term)).map(_.intValueExact).getOrElse(0)
}
