/*
 * Exercises the interval toolkit from Api.interval: parametric guards, membership with and without
 * a value for p1, witnesses and accepted runs, the regular combinators, determinization,
 * complements, inclusion, clean-up and transducers. letter builds a one-symbol automaton from
 * state 0 to accepting state 1. low [0, 10] and high [5, 20] overlap on [5, 10]. pair accepts two
 * symbols that both equal p1.
 */
package Valbetec

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import Valbetec.model.{Assignment, ExactResult}
import Valbetec.internal.algorithms.SkolemAutomata

class IntervalToolkitTest:
  private val kit = Api.interval()
  private val p1 = Variables.parameter(1)
  private def env(value: Int) = Assignment(Map(p1 -> value))
  /**
   * One edge 0 → 1 with state 1 accepting, so the automaton accepts exactly the one-symbol words
   * the guard allows.
   */
  private def letter(guard: model.Interval) = kit.automaton(0, Seq(1), Seq(Transition(0, guard, 1)))
  private val low = letter(IntervalDsl.range(0, 10))
  private val high = letter(IntervalDsl.range(5, 20))
  // Two equal symbols, both the value of p1.
  private val pair = kit.automaton(0, Seq(2), Seq(Transition(0, IntervalDsl.singleton(p1), 1), Transition(1, IntervalDsl.singleton(p1), 2)))

  @Test def automataDecideMembershipEmptinessAndWitnesses(): Unit =
    // The guard is [p1 + 1, p1 + 3]. With p1 = 5 it is [6, 8] and contains 7. With p1 = 2 it is
    // [3, 5] and does not.
    val window = letter(IntervalDsl.parameterRange(p1, 1, 3))
    // Without an assignment, a word is accepted when some value of p1 admits it.
    assertTrue(window.accepts(Seq(7)))
    assertFalse(window.accepts(Seq(7, 7)))
    assertTrue(kit.acceptsUnder(window, Seq(7), env(5)))
    assertFalse(kit.acceptsUnder(window, Seq(7), env(2)))
    val witness = window.acceptsWithWitness(Seq(7)).get
    assertTrue(kit.acceptsUnder(window, Seq(7), witness.assignment.get))
    assertFalse(window.isEmpty)
    // [p1 + 1, p1] is empty for every p1, so the automaton is empty.
    assertTrue(letter(IntervalDsl.interval(IntervalDsl.plus(1, IntervalDsl.parameter(p1)), IntervalDsl.parameter(p1))).isEmpty)
    val run = window.acceptedRun.get
    val word = window.materializeAcceptedRun(run).toOption.get
    // A materialized run must be accepted under the parameter environment that came with it.
    assertTrue(kit.acceptsUnder(window, word, run.parameterEnvironment.get))

  @Test def acceptsUnderTakesBoundsPastTheIntRangeAsInfinite(): Unit =
    val window = letter(IntervalDsl.parameterRange(p1, -2, 3))
    val run = window.acceptedRun.get
    val word = window.materializeAcceptedRun(run).toOption.get
    assertTrue(kit.acceptsUnder(window, word, run.parameterEnvironment.get))
    // With p1 = Int.MinValue the lower bound p1 - 2 lies below the Int range and counts as
    // unbounded, so Int.MinValue is admitted.
    assertTrue(kit.acceptsUnder(window, Seq(Int.MinValue), env(Int.MinValue)))
    // With p1 = Int.MaxValue the bounds [p1 + 1, p1 + 3] both lie above the Int range, and the
    // test expects no symbol to fit.
    assertFalse(kit.acceptsUnder(letter(IntervalDsl.parameterRange(p1, 1, 3)), Seq(Int.MaxValue), env(Int.MaxValue)))

  @Test def acceptsUnderRequiresEveryParameter(): Unit =
    // The assignment leaves out p1, and the test expects the error message to name it.
    val error = assertThrows(classOf[IllegalArgumentException], () =>
      kit.acceptsUnder(letter(IntervalDsl.singleton(p1)), Seq(1), Assignment(Map.empty)))
    assertTrue(error.getMessage.contains("p1"))

  @Test def combinatorsGiveTheCombinedLanguages(): Unit =
    def words(automaton: model.OctoPA[model.Interval, Int, Assignment[Int]], candidates: Seq[Int]*) =
      candidates.map(automaton.accepts)
    // Each operation is checked in both of its constructions. Only 7 lies in [5, 10].
    for product <- Seq(kit.intersect(low, high), kit.directIntersect(low, high)) do
      assertEquals(Seq(false, true, false), words(product, Seq(3), Seq(7), Seq(15)))
    for sum <- Seq(kit.union(low, high), kit.directUnion(low, high)) do
      assertEquals(Seq(true, true, false), words(sum, Seq(3), Seq(15), Seq(30)))
    // A word is a symbol from low followed by one from high. Removing epsilon moves must keep that
    // language.
    for chain <- Seq(kit.concat(low, high), kit.directConcat(low, high), kit.removeEpsilon(kit.concat(low, high))) do
      assertEquals(Seq(true, false), words(chain, Seq(3, 15), Seq(15, 3)))
    // Star admits the empty word, and [1, 30] fails because 30 is outside low.
    assertEquals(Seq(true, true, false), words(kit.star(low), Seq(), Seq(1, 2, 3), Seq(1, 30)))
    assertEquals(Seq(false, true), words(kit.reverse(kit.concat(low, high)), Seq(3, 15), Seq(15, 3)))
    assertTrue(kit.removeEpsilon(kit.concat(low, high)).epsilonTransitions.isEmpty)
    val twoSteps = kit.automaton(0, Seq(2), Seq(Transition(0, IntervalDsl.range(0, 10), 1), Transition(1, IntervalDsl.range(15, 20), 2)))
    // Splitting at state 1 gives head, the path up to state 1, and tail, the path from it.
    val (head, tail) = kit.split(twoSteps, 1)
    assertEquals(Seq(true, false), words(head, Seq(3), Seq(15)))
    assertEquals(Seq(true, false), words(tail, Seq(15), Seq(3)))

  @Test def decisionsDeterminizeComplementAndCompare(): Unit =
    val either = kit.determinize(kit.union(low, high))
    assertTrue(either.isDeterministic)
    assertEquals(Seq(true, true, true, false), Seq(3, 7, 15, 30).map(x => either.accepts(Seq(x))))
    // The expected language is every word except the one-symbol words of low, so the empty word
    // and [30] are in it.
    val outside = kit.pointwiseComplement(low)
    assertEquals(Seq(false, true, true), Seq(Seq(3), Seq(30), Seq()).map(outside.accepts))
    assertTrue(kit.isSubsetOf(kit.intersect(low, high), low))
    assertFalse(kit.isSubsetOf(low, high))
    assertTrue(kit.isEquivalent(low, kit.union(low, low)))
    assertFalse(kit.isEquivalent(low, high))
    // The expected language is every word outside pair's: [3, 3] is the only word rejected here.
    val others = kit.projectedComplement(pair, maxTries = 100)
    assertEquals(Seq(false, true, true), Seq(Seq(3, 3), Seq(3, 4), Seq(3)).map(others.accepts))

  @Test def parametricInclusionHoldsForEveryParameterValue(): Unit =
    val equalToP1 = letter(IntervalDsl.singleton(p1))
    // p1 may be 11, which lies outside low.
    assertFalse(kit.isSubsetOf(equalToP1, low))
    // p1 may differ from 3.
    assertFalse(kit.isSubsetOf(letter(IntervalDsl.singleton(3)), equalToP1))
    // [p1 + 1, p1 + 2] ⊆ [p1, p1 + 3] holds for every p1.
    assertTrue(kit.isSubsetOf(letter(IntervalDsl.parameterRange(p1, 1, 2)), letter(IntervalDsl.parameterRange(p1, 0, 3))))
    assertFalse(kit.isEquivalent(equalToP1, letter(IntervalDsl.singleton(Variables.parameter(2)))))

  @Test def projectedComplementFailsWhenNoTryIsAllowed(): Unit =
    // With no tries allowed, the complement cannot be built and IllegalStateException is expected.
    assertThrows(classOf[IllegalStateException], () => kit.projectedComplement(pair, maxTries = 0))

  @Test def complementCandidatesBindDistinctParametersInOrder(): Unit =
    def both(first: Int, second: Int) = Assignment(Map(p1 -> first, Variables.parameter(2) -> second))
    // Expected outcomes: [3, 3, 5] with p1 = p2 = 3 is rejected, and [3, 5] with p1 = 3, p2 = 5 is
    // accepted.
    assertFalse(kit.acceptsUnder(SkolemAutomata.k_first_distinct_letter(2), Seq(3, 3, 5), both(3, 3)))
    assertTrue(kit.acceptsUnder(SkolemAutomata.k_last_distinct_letter(2), Seq(3, 5), both(3, 5)))

  @Test def cleanUpKeepsTheLanguage(): Unit =
    // Both edges read [0, 1], but state 2 is not accepting and has no edges, so prune leaves 2
    // states.
    val deadEnd = kit.automaton(0, Seq(1), Seq(Transition(0, IntervalDsl.range(0, 1), 1), Transition(0, IntervalDsl.range(0, 1), 2)))
    assertEquals(2, kit.prune(deadEnd).states.size)
    assertTrue(kit.isEquivalent(deadEnd, kit.prune(deadEnd)))
    // The path 0 → 1 → 2 needs the empty guard [p1 + 1, p1], so reduce keeps only the direct edge
    // 0 → 2, which still accepts [1].
    val unsatisfiable = kit.automaton(0, Seq(2), Seq(
      Transition(0, IntervalDsl.singleton(p1), 1),
      Transition(1, IntervalDsl.interval(IntervalDsl.plus(1, IntervalDsl.parameter(p1)), IntervalDsl.parameter(p1)), 2),
      Transition(0, IntervalDsl.range(0, 1), 2)))
    val reduced = kit.reduce(unsatisfiable)
    assertEquals(2, reduced.states.size)
    assertTrue(reduced.accepts(Seq(1)))

  @Test def transducersMapWordsAndLanguages(): Unit =
    // succ emits x + 1 for each input x in [0, 10]; withParameter also emits p1 after it, so [4]
    // under p1 = 9 gives [5, 9].
    val succ = kit.transducer(0, Seq(1), Seq(TransducerStep(0, IntervalDsl.range(0, 10), Seq(OutputDsl.currentPlus(1)), 1)))
    val withParameter = kit.transducer(0, Seq(1), Seq(TransducerStep(0, IntervalDsl.range(0, 10), Seq(OutputDsl.currentPlus(1), OutputDsl.parameter(p1)), 1)))
    assertEquals(Some(Seq(5, 9)), withParameter.outputOn(Seq(4), env(9)))
    assertEquals(None, withParameter.outputOn(Seq(11), env(9)))
    assertEquals(Seq(true, false), Seq(4, 11).map(x => kit.domain(withParameter).accepts(Seq(x))))
    val image = exact(kit.image(succ, low))
    // The image of [0, 10] under x + 1 is [1, 11].
    assertEquals(Seq(false, true, true, false), Seq(0, 1, 11, 12).map(x => image.accepts(Seq(x))))
    val preimage = exact(kit.preimage(succ, low))
    // The preimage is x in [0, 10] with x + 1 in [0, 10], which is [0, 9].
    assertEquals(Seq(false, true, true, false), Seq(-1, 0, 9, 10).map(x => preimage.accepts(Seq(x))))
    assertEquals(Some(Seq(5)), exact(kit.compose(succ, succ)).outputOn(Seq(3), Assignment(Map.empty)))
    // The output x + p1 depends on p1, and the image is expected to come back as Unsupported
    // rather than exact.
    val addParameter = kit.transducer(0, Seq(1), Seq(TransducerStep(0, IntervalDsl.range(0, 10), Seq(OutputDsl.add(OutputDsl.current, OutputDsl.parameter(p1))), 1)))
    assertTrue(kit.image(addParameter, low).isInstanceOf[ExactResult.Unsupported[?]])
