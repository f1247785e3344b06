package Valbetec

import Valbetec.model.Assignment

/** The README's example: one interval, one UTF-16 and one SMT automaton, as a user calls them. */
object Example:
  def main(args: Array[String]): Unit =
    val p1 = Variables.parameter(1)

    // One symbol in [p1, p1 + 3]: membership with and without a value for p1, and an accepted run.
    val interval = Api.interval()
    val window = interval.automaton(0, Seq(1), Seq(Transition(0, IntervalDsl.parameterRange(p1, 3), 1)))
    println(s"interval accepts [7]: ${window.accepts(Seq(7))}")
    println(s"interval accepts [7] under p1 = 5: ${interval.acceptsUnder(window, Seq(7), Assignment(Map(p1 -> 5)))}")
    println(s"interval accepts [7] under p1 = 1: ${interval.acceptsUnder(window, Seq(7), Assignment(Map(p1 -> 1)))}")
    for run <- window.acceptedRun do
      println(s"interval accepted word: ${window.materializeAcceptedRun(run)} with ${run.parameterEnvironment}")

    // "ab" repeated any number of times, over UTF-16 code units.
    val utf16 = Api.utf16()
    val abs = utf16.star(utf16.word("ab"))
    println(s"utf16 (ab)* accepts \"abab\": ${abs.accepts("abab")}, \"aba\": ${abs.accepts("aba")}")

    // One symbol in [p1 + 1, p1 + 3], decided by JavaSMT's SMTInterpol.
    val smt = Api.smt()
    val above = smt.automaton(0, Seq(1), Seq(Transition(0, SmtDsl.parameterRange(p1, 1, 3), 1)))
    println(s"smt guard: ${SmtDsl.formulaText(SmtDsl.parameterRange(p1, 1, 3))}")
    println(s"smt accepts [5] under p1 = 3: ${smt.acceptsUnder(above, Seq(5), Assignment(Map(p1 -> 3)))}")
    for run <- above.acceptedRun do
      println(s"smt accepted word: ${above.materializeAcceptedRun(run)} with ${run.parameterEnvironment}")
