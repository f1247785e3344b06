/*
 * Tests the SMT toolkit from Api.smt, whose guards are JavaSMT boolean formulas over the current
 * symbol and parameters, and the boolean variant from Api.smtBoolean. letter builds a one-symbol
 * automaton. low is [0, 10] and high is [5, 20]. The tests cover membership with and without a
 * value for p1, runs that must satisfy their own environment, keeping symbol variables within Int,
 * combinators and clean-up, transducers with exact image, preimage and composition, and automata
 * over booleans.
 */
package Valbetec

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import Valbetec.model.Assignment
import SmtDsl.*

class SmtToolkitTest:
  private val kit = Api.smt()
  private val p1 = Variables.parameter(1)
  private def env(value: Int) = Assignment(Map(p1 -> value))
  /**
   * One edge 0 → 1 with state 1 accepting.
   */
  private def letter(guard: org.sosy_lab.java_smt.api.BooleanFormula) = kit.automaton(0, Seq(1), Seq(Transition(0, guard, 1)))
  private val low = letter(range(0, 10))
  private val high = letter(range(5, 20))

  @Test def automataDecideMembershipEmptinessAndRuns(): Unit =
    // The guard is p1 + 1 <= x <= p1 + 3. With p1 = 3 that is [4, 6], which holds 5; with p1 = 1
    // it is [2, 4], which does not.
    val window = letter(parameterRange(p1, 1, 3))
    assertTrue(window.accepts(Seq(5)))
    assertTrue(kit.acceptsUnder(window, Seq(5), env(3)))
    assertFalse(kit.acceptsUnder(window, Seq(5), env(1)))
    assertFalse(window.isEmpty)
    val run = window.acceptedRun.get
    val word = window.materializeAcceptedRun(run).toOption.get
    assertTrue(kit.acceptsUnder(window, word, run.parameterEnvironment.get))
    assertEquals("(curr >= p_1 + 1) && (curr <= p_1 + 3)", formulaText(parameterRange(p1, 1, 3)))

  @Test def integerGuardsStayInsideTheIntRange(): Unit =
    // The symbol itself cannot exceed Int.MaxValue, so the automaton is empty.
    assertTrue(letter(greaterThan(current, constant(Int.MaxValue))).isEmpty)
    // The sum is not held to the Int range, so current = Int.MaxValue makes current + 1 exceed it.
    assertFalse(letter(greaterThan(add(current, constant(1)), constant(Int.MaxValue))).isEmpty)
    // The first symbol equals p1 and the second lies in [p1 + 1, p1 + 1]. [4, 5] passes and [4, 6]
    // fails.
    val next = kit.automaton(0, Seq(2), Seq(Transition(0, equalsCurrent(p1), 1), Transition(1, parameterRange(p1, 1, 1), 2)))
    assertEquals(Seq(true, false), Seq(Seq(4, 5), Seq(4, 6)).map(next.accepts))
    val run = next.acceptedRun.get
    val Seq(first, second) = next.materializeAcceptedRun(run).toOption.get
    assertEquals(first + 1, second)
    // The run's p1 is the value that the first symbol had to equal.
    assertEquals(Some(first), run.parameterEnvironment.get.values.get(p1))

  @Test def combinatorsAndCleanUp(): Unit =
    assertEquals(Seq(false, true, false), Seq(3, 7, 15).map(x => kit.intersect(low, high).accepts(Seq(x))))
    assertEquals(Seq(true, true, false), Seq(3, 15, 30).map(x => kit.directUnion(low, high).accepts(Seq(x))))
    // concat(high, low) accepts [15, 3], so its reverse accepts [3, 15].
    assertEquals(Seq(true, false), Seq(Seq(3, 15), Seq(15, 3)).map(kit.reverse(kit.concat(high, low)).accepts))
    assertEquals(Seq(true, true, false), Seq(Seq(), Seq(1, 2), Seq(1, 30)).map(kit.star(low).accepts))
    val either = kit.determinize(kit.union(low, high))
    assertTrue(either.isDeterministic)
    assertEquals(Seq(true, true, true, false), Seq(3, 7, 15, 30).map(x => either.accepts(Seq(x))))
    val (head, tail) = kit.split(kit.automaton(0, Seq(2), Seq(Transition(0, range(0, 10), 1), Transition(1, range(15, 20), 2))), 1)
    assertEquals(Seq(true, false, true), Seq(head.accepts(Seq(3)), head.accepts(Seq(15)), tail.accepts(Seq(15))))
    // As in the interval test, state 2 is a non-accepting dead end that prune drops.
    val deadEnd = kit.automaton(0, Seq(1), Seq(Transition(0, range(0, 1), 1), Transition(0, range(0, 1), 2)))
    assertEquals(2, kit.prune(deadEnd).states.size)
    // The middle guard x > p1 ∧ x < p1 has no solution, so reduce keeps only the edge 0 → 2.
    val unsatisfiable = kit.automaton(0, Seq(2), Seq(
      Transition(0, equalsCurrent(p1), 1),
      Transition(1, and(Seq(greaterThan(current, parameter(p1)), lessThan(current, parameter(p1)))), 2),
      Transition(0, range(0, 1), 2)))
    assertEquals(2, kit.reduce(unsatisfiable).states.size)

  @Test def transducersOverSmtGuards(): Unit =
    // x + 1 on inputs in [0, 10], with no parameters.
    val succ = kit.transducer(0, Seq(1), Seq(TransducerStep(0, range(0, 10), Seq(OutputDsl.currentPlus(1)), 1)))
    assertEquals(Some(Seq(5)), succ.outputOn(Seq(4), Assignment(Map.empty)))
    assertEquals(Seq(true, false), Seq(4, 11).map(x => kit.domain(succ).accepts(Seq(x))))
    val source = letter(range(0, 3))
    // The image of [0, 3] is [1, 4].
    val image = exact(kit.image(succ, source))
    assertEquals(Seq(false, true, true, false), Seq(0, 1, 4, 5).map(x => image.accepts(Seq(x))))
    // The preimage is x in [0, 10] with x + 1 in [0, 3], which is [0, 2].
    val preimage = exact(kit.preimage(succ, source))
    assertEquals(Seq(false, true, true, false), Seq(-1, 0, 2, 3).map(x => preimage.accepts(Seq(x))))
    assertEquals(Some(Seq(5)), exact(kit.compose(succ, succ)).outputOn(Seq(3), Assignment(Map.empty)))

  @Test def booleanAutomata(): Unit =
    val booleans = Api.smtBoolean()
    // The first symbol equals p1 and the second differs from it. The edge to state 3 carries an
    // empty disjunction, which is false.
    val flip = booleans.automaton(0, Seq(2), Seq(
      Transition(0, SmtBoolDsl.equalsCurrent(p1), 1),
      Transition(1, SmtBoolDsl.not(SmtBoolDsl.equalsCurrent(p1)), 2),
      Transition(0, SmtBoolDsl.or(Seq()), 3)))
    // [true, true] fails because its second symbol equals the first.
    assertEquals(Seq(true, true, false), Seq(Seq(true, false), Seq(false, true), Seq(true, true)).map(flip.accepts))
    val run = flip.acceptedRun.get
    val Seq(first, second) = flip.materializeAcceptedRun(run).toOption.get
    assertNotEquals(first, second)
    assertTrue(booleans.determinize(flip).isDeterministic)
    // Of the four states 0 to 3, state 3 is unreachable through a false guard, leaving 3.
    assertEquals(3, booleans.prune(flip).states.size)
    assertEquals(3, booleans.reduce(flip).states.size)
    // current ∧ current = false has no solution.
    assertTrue(booleans.automaton(0, Seq(1), Seq(Transition(0, SmtBoolDsl.and(Seq(SmtBoolDsl.current, SmtBoolDsl.equalsCurrent(false))), 1))).isEmpty)
