/*
 * Gives each variable of the solver encoding a fixed, prefixed name, builds JavaSMT integer and
 * boolean variables under those names through the imgr and fmgr managers imported from Context,
 * and reads the names back out of formulas and printed solver text. Integer names come from
 * solverName over SemanticVariable, while boolean names are built from their own prefixes by
 * separate methods, so the two sorts of one parameter, the current input or a local are distinct
 * solver variables. The substitution and instantiation methods rename parameters, fix them to
 * constants, or replace the current input inside formulas through the formula manager's
 * substitute. prettifySolverText shortens the prefixed names in solver text, then parses the
 * SMT-LIB, inlines let bindings, merges paired bounds into equalities and prints infix.
 */
package Valbetec.internal.smt

import Valbetec.model.Assignment
import Valbetec.spi.NamedVariable
import org.sosy_lab.java_smt.api.{BooleanFormula, NumeralFormula}

import java.util.regex.Pattern
import scala.jdk.CollectionConverters.*

/**
 * The only slot is CurrentInput, which solverName turns into the suffix "current"; that match
 * lists slots explicitly, so a new slot needs its own case there.
 */
private[Valbetec] enum SymbolSlot {
    case CurrentInput
}

/**
 * Integer-sorted variables that solverName can name: a Parameter is keyed by its variable's id, a
 * Symbol by its slot, and a Local by its identifier after normalization.
 */
private[Valbetec] enum SemanticVariable {
    case Parameter(variable: NamedVariable)
    case Symbol(slot: SymbolSlot)
    case Local(identifier: String)
}

private[Valbetec] object Encoding {
    import Context.*
    import SemanticVariable.*
    import SymbolSlot.*

    /**
     * Every kind and sort has its own prefix, and none of them occurs inside another. An integer
     * and a boolean parameter with id 3 become "__valbetec_param_3" and "__valbetec_bool_param_3",
     * so they never share a solver name.
     */
    private val parameterPrefix = "__valbetec_param_"
    private val booleanParameterPrefix = "__valbetec_bool_param_"
    private val symbolPrefix = "__valbetec_symbol_"
    private val booleanSymbolPrefix = "__valbetec_bool_symbol_"
    private val localPrefix = "__valbetec_local_"
    private val booleanLocalPrefix = "__valbetec_bool_local_"
    /**
     * Anchored forms match a whole solver name and capture the id, allowing an optional minus
     * sign, so they decode names pulled out of formulas.
     */
    private val parameterPattern = ("^" + Pattern.quote(parameterPrefix) + "(-?\\d+)$").r
    private val booleanParameterPattern = ("^" + Pattern.quote(booleanParameterPrefix) + "(-?\\d+)$").r
    /**
     * Unanchored forms find the same names inside longer printed solver text, so
     * prettifySolverText can rewrite them in place.
     */
    private val parameterTextPattern = (Pattern.quote(parameterPrefix) + "(-?\\d+)").r
    private val booleanParameterTextPattern = (Pattern.quote(booleanParameterPrefix) + "(-?\\d+)").r
    private val localTextPattern = (Pattern.quote(localPrefix) + "([A-Za-z0-9_]+)").r
    private val booleanLocalTextPattern = (Pattern.quote(booleanLocalPrefix) + "([A-Za-z0-9_]+)").r

    /**
     * Turns each character that is not a letter, digit or underscore into an underscore, so "x.y"
     * becomes "x_y"; identifiers that differ only in such characters, like "x.y" and "x-y", get
     * the same solver name.
     */
    private def normalizeIdentifier(identifier: String): String =
        identifier.map(c => if (c.isLetterOrDigit || c == '_') c else '_')

    /**
     * Builds the integer-sort name: a parameter with id 3 gives "__valbetec_param_3", and Local("a
     * b") gives "__valbetec_local_a_b".
     */
    def solverName(variable: SemanticVariable): String = variable match
        case Parameter(variable)          => parameterPrefix + variable.id
        case Symbol(CurrentInput)         => symbolPrefix + "current"
        case Local(identifier)            => localPrefix + normalizeIdentifier(identifier)

    /**
     * Asking twice for the same SemanticVariable yields the same name, so both formulas denote one
     * solver variable; this lets a parameter(v) built in one method match the parameter(v) that a
     * substitution map built elsewhere.
     */
    def integerVariable(variable: SemanticVariable): NumeralFormula.IntegerFormula =
        imgr.makeVariable(solverName(variable))

    def parameter(variable: NamedVariable): NumeralFormula.IntegerFormula =
        integerVariable(Parameter(variable))

    def booleanParameter(variable: NamedVariable): BooleanFormula =
        fmgr.getBooleanFormulaManager.makeVariable(booleanParameterSolverName(variable))

    def booleanParameterSolverName(variable: NamedVariable): String =
        booleanParameterPrefix + variable.id

    def currentSymbol: NumeralFormula.IntegerFormula =
        integerVariable(Symbol(CurrentInput))

    def currentBooleanSymbol: BooleanFormula =
        fmgr.getBooleanFormulaManager.makeVariable(booleanSymbolPrefix + "current")

    def local(identifier: String): NumeralFormula.IntegerFormula =
        integerVariable(Local(identifier))

    def localBoolean(identifier: String): BooleanFormula =
        fmgr.getBooleanFormulaManager.makeVariable(booleanLocalSolverName(identifier))

    def booleanLocalSolverName(identifier: String): String =
        booleanLocalPrefix + normalizeIdentifier(identifier)

    /**
     * Reverses the integer parameter naming: "__valbetec_param_3" gives Some(NamedVariable(3)),
     * while a boolean parameter name or any other name gives None, because the pattern is anchored
     * at both ends.
     */
    def namedParameterFromSolverName(name: String): Option[NamedVariable] = name match
        case parameterPattern(id) => Some(NamedVariable(id.toInt))
        case _                    => None

    def namedBooleanParameterFromSolverName(name: String): Option[NamedVariable] = name match
        case booleanParameterPattern(id) => Some(NamedVariable(id.toInt))
        case _                           => None

    /**
     * Takes the names of all variables in the formula and keeps only those that decode as integer
     * parameters, dropping locals and the current symbol; a formula without parameters yields an
     * empty set.
     */
    def parametersOf(formula: BooleanFormula): Set[NamedVariable] =
        fmgr.extractVariables(formula).keySet().asScala.flatMap(namedParameterFromSolverName).toSet

    def booleanParametersOf(formula: BooleanFormula): Set[NamedVariable] =
        fmgr.extractVariables(formula).keySet().asScala.flatMap(namedBooleanParameterFromSolverName).toSet

    /**
     * This is matched against the identifier left after the local prefix is stripped, so only
     * locals named step_ followed by digits carry a step number.
     */
    private val stepIdentifierPattern = "^step_(\\d+)$".r
    private val localPattern = ("^" + Pattern.quote(localPrefix) + "([A-Za-z0-9_]+)$").r
    private val booleanLocalPattern = ("^" + Pattern.quote(booleanLocalPrefix) + "([A-Za-z0-9_]+)$").r

    private def stepFromIdentifier(identifier: String): Option[Int] = identifier match
        // toIntOption gives None instead of throwing when the step number overflows Int.
        // "__valbetec_local_step_7" yields 7.
        case stepIdentifierPattern(step) => step.toIntOption
        case _                           => None

    /**
     * Takes a full solver name: "__valbetec_local_step_12" gives Some(12), while
     * "__valbetec_local_temp" or a name that is not a local gives None.
     */
    def localStep(name: String): Option[Int] = name match
        case localPattern(identifier) => stepFromIdentifier(identifier)
        case _                        => None

    def booleanLocalStep(name: String): Option[Int] = name match
        case booleanLocalPattern(identifier) => stepFromIdentifier(identifier)
        case _                               => None

    /**
     * Unlike parametersOf, this keeps the full solver names of integer locals instead of decoding
     * them, so the results can go straight to localStep.
     */
    def localsOf(formula: BooleanFormula): Set[String] =
        fmgr.extractVariables(formula).keySet().asScala.collect {
            case name @ localPattern(_) => name
        }.toSet

    def booleanLocalsOf(formula: BooleanFormula): Set[String] =
        fmgr.extractVariables(formula).keySet().asScala.collect {
            case name @ booleanLocalPattern(_) => name
        }.toSet

    /**
     * Renames integer parameters by replacing each from parameter's variable with the to
     * parameter's variable. An empty map returns the formula itself without a solver call.
     */
    def substituteParameters(
        formula: BooleanFormula,
        substituteMap: Map[NamedVariable, NamedVariable]
    ): BooleanFormula =
        if (substituteMap.isEmpty) formula
        else {
            val replacements = substituteMap.iterator.map { case (from, to) =>
                parameter(from) -> parameter(to)
            }.toMap
            fmgr.substitute(
                formula,
                replacements.asJava
            )
        }

    /**
     * Fixes integer parameters to constants: each (variable, value) pair replaces that parameter's
     * variable with the numeral, and parameters missing from the assignment stay free. Assigning 3
     * to parameter 1 turns "p_1 >= 2" into "3 >= 2".
     */
    def instantiateParameters(
        formula: BooleanFormula,
        assignment: Assignment[Int]
    ): BooleanFormula =
        if (assignment.values.isEmpty) formula
        else {
            val replacements = assignment.values.iterator.map { case (variable, value) =>
                parameter(variable) -> imgr.makeNumber(value.toLong)
            }.toMap
            fmgr.substitute(
                formula,
                replacements.asJava
            )
        }

    /**
     * Renames the same way as substituteParameters but over the boolean parameter names, so
     * integer parameters with the same ids are left untouched.
     */
    def substituteBooleanParameters(
        formula: BooleanFormula,
        substituteMap: Map[NamedVariable, NamedVariable]
    ): BooleanFormula =
        if (substituteMap.isEmpty) formula
        else {
            val replacements = substituteMap.iterator.map { case (from, to) =>
                booleanParameter(from) -> booleanParameter(to)
            }.toMap
            fmgr.substitute(
                formula,
                replacements.asJava
            )
        }

    /**
     * Replaces each listed boolean parameter with the true or false constant; an empty assignment
     * returns the formula unchanged.
     */
    def instantiateBooleanParameters(
        formula: BooleanFormula,
        assignment: Assignment[Boolean]
    ): BooleanFormula =
        if (assignment.values.isEmpty) formula
        else {
            val bmgr = fmgr.getBooleanFormulaManager
            val replacements = assignment.values.iterator.map { case (variable, value) =>
                booleanParameter(variable) -> bmgr.makeBoolean(value)
            }.toMap
            fmgr.substitute(
                formula,
                replacements.asJava
            )
        }

    /**
     * Replaces the slot's integer symbol with any integer term; unlike the parameter methods, this
     * always calls substitute, even when the symbol does not occur.
     */
    def substituteSymbol(
        formula: BooleanFormula,
        slot: SymbolSlot,
        replacement: NumeralFormula.IntegerFormula
    ): BooleanFormula =
        fmgr.substitute(
            formula,
            Map(
                integerVariable(Symbol(slot)) -> replacement
            ).asJava
        )

    def substituteCurrent(
        formula: BooleanFormula,
        replacement: NumeralFormula.IntegerFormula
    ): BooleanFormula =
        substituteSymbol(formula, CurrentInput, replacement)

    /**
     * Only the boolean current symbol is replaced; the integer current symbol, a distinct
     * variable, stays in the formula.
     */
    def substituteCurrentBoolean(
        formula: BooleanFormula,
        replacement: BooleanFormula
    ): BooleanFormula =
        fmgr.substitute(
            formula,
            Map(
                currentBooleanSymbol -> replacement
            ).asJava
        )

    /**
     * Constrains the integer current input to a literal, so equalsCurrent(5) is the formula curr =
     * 5.
     */
    def equalsCurrent(value: Int): BooleanFormula =
        imgr.equal(currentSymbol, imgr.makeNumber(value.toLong))

    def equalsCurrent(variable: NamedVariable): BooleanFormula =
        imgr.equal(currentSymbol, parameter(variable))

    /**
     * True yields the boolean current symbol itself and false yields its negation, instead of an
     * equivalence with a constant.
     */
    def equalsCurrent(value: Boolean): BooleanFormula =
        if (value) currentBooleanSymbol
        else fmgr.getBooleanFormulaManager.not(currentBooleanSymbol)

    /**
     * This has its own name because equalsCurrent(NamedVariable) compares the integer current
     * input with the integer parameter of the same variable.
     */
    def equalsCurrentBoolean(variable: NamedVariable): BooleanFormula =
        val bmgr = fmgr.getBooleanFormulaManager
        bmgr.equivalence(currentBooleanSymbol, booleanParameter(variable))

    /**
     * The renaming runs before parsing, so the short names are parsed as ordinary atoms:
     * "__valbetec_symbol_current" becomes "curr", "__valbetec_bool_param_3" becomes "bp_3",
     * "__valbetec_param_3" becomes "p_3" and "__valbetec_local_x" becomes "local_x".
     */
    def prettifySolverText(text: String): String = {
        val withCurrent = text
            .replace(solverName(Symbol(CurrentInput)), "curr")
            .replace(booleanSymbolPrefix + "current", "curr_bool")
        val withParameters = booleanParameterTextPattern.replaceAllIn(withCurrent, m => s"bp_${m.group(1)}")
        val withIntParameters = parameterTextPattern.replaceAllIn(withParameters, m => s"p_${m.group(1)}")
        val withLocals = localTextPattern.replaceAllIn(withIntParameters, m => s"local_${m.group(1)}")
        val withBoolLocals = booleanLocalTextPattern.replaceAllIn(withLocals, m => s"local_bool_${m.group(1)}")
        smtToReadable(withBoolLocals)
    }

    /**
     * A small S-expression tree for SMT-LIB text: an Atom holds one token verbatim, and an SList
     * holds the parenthesized elements in order.
     */
    private sealed trait SExpr
    private case class Atom(v: String) extends SExpr
    private case class SList(elems: List[SExpr]) extends SExpr

    /**
     * Parses one expression by recursive descent from the front of input and returns it with the
     * unconsumed text. For example, "(>= x 1) y" yields SList(Atom(">="), Atom("x"), Atom("1"))
     * and the rest " y".
     */
    private def parseSExpr(input: String): (SExpr, String) = {
        val s = input.dropWhile(_.isWhitespace)
        if (s.startsWith("(")) {
            var rest = s.drop(1).dropWhile(_.isWhitespace)
            var elems = List.empty[SExpr]
            while (!rest.startsWith(")")) {
                // An unclosed list would otherwise never terminate
                if (rest.isEmpty) throw new IllegalArgumentException("unbalanced parentheses")
                val (elem, remaining) = parseSExpr(rest)
                elems :+= elem
                rest = remaining.dropWhile(_.isWhitespace)
            }
            (SList(elems), rest.drop(1))
        } else {
            // An atom runs up to the next parenthesis or whitespace, or to the end of the text
            // when none follows.
            val end = s.indexWhere(c => c == '(' || c == ')' || c.isWhitespace)
            val token = if (end == -1) s else s.take(end)
            (Atom(token), if (end == -1) "" else s.drop(end))
        }
    }

    /**
     * Replaces every atom whose text is a bound name with its bound expression, at any depth.
     */
    private def substituteSExpr(expr: SExpr, env: Map[String, SExpr]): SExpr = expr match {
        case Atom(v)      => env.getOrElse(v, expr)
        case SList(elems) => SList(elems.map(substituteSExpr(_, env)))
    }

    /**
     * Expands let forms that have one body, so "(let ((a!1 (+ x 1))) (>= a!1 0))" becomes "(>= (+
     * x 1) 0)". Binding values and the body are expanded first, which removes nested lets too, and
     * a binding not shaped (name value) is ignored.
     */
    private def inlineLet(expr: SExpr): SExpr = expr match {
        case SList(Atom("let") :: SList(bindings) :: body :: Nil) =>
            // Build a map of name -> value.
            val env = bindings.collect { case SList(Atom(name) :: value :: Nil) => name -> inlineLet(value) }.toMap
            substituteSExpr(inlineLet(body), env)
        case SList(elems) => SList(elems.map(inlineLet))
        case _            => expr
    }

    /**
     * Within each and, a pair (>= a b) and (<= a b) with the same operands in the same order
     * becomes (= a b), so "(and (>= x 1) (<= x 1) (> y 0))" becomes "(and (> y 0) (= x 1))". The
     * bounds (>= x 1) and (<= 1 x) are not merged, because their operands are in a different
     * order.
     */
    private def simplifySExpr(expr: SExpr): SExpr = expr match
        case SList(Atom("and") :: args) =>
            val simplified = args.map(simplifySExpr)
            
            val geqs = simplified.collect { case SList(Atom(">=") :: a :: b :: Nil) => (a, b) }.toSet
            val leqs = simplified.collect { case SList(Atom("<=") :: a :: b :: Nil) => (a, b) }.toSet
            
            // a >= b and a <= b => a = b
            val eqs = geqs.intersect(leqs).map { case (a, b) =>
                SList(List(Atom("="), a, b))
            }
            
            // drop the bounds that were merged into equalities
            val remaining = simplified.filterNot {
                case SList(Atom(">=") :: a :: b :: Nil) if leqs.contains((a, b)) => true
                case SList(Atom("<=") :: a :: b :: Nil) if geqs.contains((a, b)) => true
                case _ => false
            }
            
            val all = remaining ++ eqs.toList
            // An and left with a single conjunct is replaced by that conjunct.
            if (all.length == 1) all.head
            else SList(Atom("and") :: all)
        case SList(elems) => SList(elems.map(simplifySExpr))
        case _ => expr

    /**
     * Prints SMT-LIB operators as infix and puts each conjunct or disjunct in parentheses, so (and
     * (> y 0) (= x 1)) prints "(y > 0) && (x == 1)". An operator not listed here, such as ite,
     * keeps its prefix form, "(ite c a b)".
     */
    private def toInfix(expr: SExpr): String = expr match
        case Atom(v)                            => v
        case SList(Atom("and") :: args)         => args.map(a => s"(${toInfix(a)})").mkString(" && ")
        case SList(Atom("or") :: args)          => args.map(a => s"(${toInfix(a)})").mkString(" || ")
        case SList(Atom("not") :: arg :: Nil)   => s"!(${toInfix(arg)})"
        case SList(Atom("=") :: a :: b :: Nil)   => s"${toInfix(a)} == ${toInfix(b)}"
        case SList(Atom(">=") :: a :: b :: Nil)  => s"${toInfix(a)} >= ${toInfix(b)}"
        case SList(Atom("<=") :: a :: b :: Nil)  => s"${toInfix(a)} <= ${toInfix(b)}"
        case SList(Atom(">") :: a :: b :: Nil)   => s"${toInfix(a)} > ${toInfix(b)}"
        case SList(Atom("<") :: a :: b :: Nil)   => s"${toInfix(a)} < ${toInfix(b)}"
        case SList(Atom("*") :: args)           => args.map(grouped).mkString(" * ")
        case SList(Atom("+") :: args)           => args.map(toInfix).mkString(" + ")
        // The one-operand case must come before the general minus case, which would otherwise
        // print (- x) as plain "x".
        case SList(Atom("-") :: a :: Nil)       => s"-${grouped(a)}"
        case SList(Atom("-") :: args)           => args.map(grouped).mkString(" - ")
        case SList(Atom("/") :: a :: b :: Nil)  => s"${toInfix(a)} / ${toInfix(b)}"
        case SList(elems)                       => elems.map(toInfix).mkString("(", " ", ")")

    // A sum or difference under a product, a subtraction or a negation keeps its parentheses.
    private def grouped(expr: SExpr): String = expr match
        // (* 2 (+ x 1)) prints "2 * (x + 1)" and (- x (- y z)) prints "x - (y - z)"; a unary minus
        // has one operand, so it is not wrapped.
        case SList(Atom("+") :: _) | SList(Atom("-") :: _ :: _ :: _) => s"(${toInfix(expr)})"
        case _                                                         => toInfix(expr)

    private def smtToReadable(text: String): String = {
        val trimmed = text.trim
        // A bare atom such as "true" or "curr" has nothing to parse and is returned as it is.
        if !trimmed.startsWith("(") then return trimmed
        try {
            // Any text after the first complete expression is ignored.
            val (expr, _) = parseSExpr(trimmed)
            val inlined   = inlineLet(expr)
            val simplified = simplifySExpr(inlined)
            toInfix(simplified)
        } catch {
            // A malformed expression, such as one with unbalanced parentheses, falls back to the
            // renamed but unparsed text.
            case _: Exception => trimmed
        }
    }
}
