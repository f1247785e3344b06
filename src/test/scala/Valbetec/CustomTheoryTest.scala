/*
 * Tests that a guard theory written by the caller plugs into the generic toolkit. SmallSets gives
 * labels as subsets of 0 to 3, with no parameters, and a solver that keeps a stack of asserted
 * labels. The first test builds automata through Api.custom and checks membership, intersection,
 * determinization, inclusion and a materialized run. The second uses Api.customUnbounded to check
 * the direct combinators, and that an automaton from a second toolkit over a second SmallSets
 * instance is refused.
 */
package Valbetec

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import Valbetec.spi.*

/** A guard theory of the caller's own: sets of the integers 0 to 3, with no parameters. */
class SmallSets extends AutomatonTheory[Set[Int], Int, Unit] with FreshParameterCapability[Set[Int]]:
  /**
   * Top and the start of every meet, so a meet of no labels is the universe; meet(Set(0, 1),
   * Set(1, 3)) folds to Set(1).
   */
  private val universe = (0 to 3).toSet
  def meet(labels: Set[Int]*): Option[Set[Int]] = Some(labels.foldLeft(universe)(_ & _))
  def asLabel(character: Int): Set[Int] = Set(character)
  def labelParams(label: Set[Int]): Set[NamedVariable] = Set.empty
  def isEmpty(label: Set[Int]): Boolean = label.isEmpty
  def top: Set[Int] = universe
  def bottom: Set[Int] = Set.empty
  /**
   * One piece is enough here: complement(Set(0, 1)) is Seq(Set(2, 3)).
   */
  def complement(label: Set[Int]): Seq[Set[Int]] = Seq(universe -- label)
  def substituteLabelParam(label: Set[Int], substituteMap: Map[NamedVariable, NamedVariable]): Set[Int] = label
  def instantiate(label: Set[Int], assignment: Unit): Set[Int] = label
  /**
   * One above the largest id in use: no ids gives 1, ids {1, 4} give 5.
   */
  def freshVariable(used: Set[NamedVariable]): NamedVariable = NamedVariable(used.map(_.id).maxOption.getOrElse(0) + 1)
  def spawnSolver(): Solver[Set[Int], Int, Unit] = new Solver[Set[Int], Int, Unit]:
    // The head is the current scope. push copies it onto the stack, so pop drops whatever was
    // asserted since the matching push.
    private var scopes = List(Vector.empty[Set[Int]])
    def push(): Unit = scopes = scopes.head :: scopes
    def pop(): Unit = scopes = scopes.tail
    // Each asserted set is checked on its own for being nonempty; the sets are not intersected
    // here.
    def checkSat(): Boolean = scopes.head.forall(_.nonEmpty)
    def assert(constraint: Set[Int]): Unit = scopes = (scopes.head :+ constraint) :: scopes.tail
    // The run's word is the least member of each asserted set, in assertion order; [Set(1, 3)]
    // gives [1].
    def model: Option[RunModel[Int, Unit]] = Some(RunModel(scopes.head.map(_.min), ()))

class CustomTheoryTest:
  @Test def toolkitOverACallersTheory(): Unit =
    val kit = Api.custom(new SmallSets)
    // low accepts nonempty words over {0, 1}, and odd accepts nonempty words over {1, 3}.
    val low = kit.automaton(0, Seq(1), Seq(Transition(0, Set(0, 1), 1), Transition(1, Set(0, 1), 1)))
    val odd = kit.automaton(0, Seq(1), Seq(Transition(0, Set(1, 3), 1), Transition(1, Set(1, 3), 1)))
    assertEquals(Seq(true, false, false), Seq(Seq(0, 1), Seq(2), Seq()).map(low.accepts))
    val both = kit.intersect(low, odd)
    // The product's guard is {0, 1} ∩ {1, 3} = {1}, so only words of 1s pass.
    assertEquals(Seq(true, false), Seq(Seq(1, 1), Seq(0, 1)).map(both.accepts))
    assertTrue(kit.determinize(kit.union(low, odd)).isDeterministic)
    assertTrue(kit.isSubsetOf(both, low))
    assertFalse(kit.isSubsetOf(low, odd))
    // The solver picks the least member of the product guard {1}, giving [1].
    assertEquals(Right(Seq(1)), both.materializeAcceptedRun(both.acceptedRun.get))
    // {0, 1} meets {2} in the empty set, so no word is accepted.
    assertTrue(kit.intersect(low, kit.automaton(0, Seq(1), Seq(Transition(0, Set(2), 1)))).isEmpty)

  @Test def unboundedToolkitAndOwnership(): Unit =
    val kit = Api.customUnbounded(new SmallSets)
    val one = kit.automaton(0, Seq(1), Seq(Transition(0, Set(1), 1)))
    val two = kit.automaton(0, Seq(1), Seq(Transition(0, Set(2), 1)))
    assertEquals(Seq(true, true), Seq(Seq(1), Seq(2)).map(kit.directUnion(one, two).accepts))
    assertTrue(kit.directConcat(one, two).accepts(Seq(1, 2)))
    // Guards {1} and {2} meet in the empty set.
    assertTrue(kit.directIntersect(one, two).isEmpty)
    // This comes from a separate Api.custom call, so it belongs to a different guard-theory
    // runtime than kit.
    val foreign = Api.custom(new SmallSets).automaton(0, Seq(1), Seq(Transition(0, Set(1), 1)))
    val error = assertThrows(classOf[IllegalArgumentException], () => kit.union(one, foreign))
    assertTrue(error.getMessage.contains("different guard-theory runtime"))
