/*
 * Intersects two epsilon-free automata whose transitions are labelled by UTF-16 code-unit
 * intervals, using the product construction. Each state's outgoing edges are read once into an
 * array sorted by lower bound and cached by state id. intersect expands product states in creation
 * order, pairing each left edge with the right edges it overlaps. stateFor creates a product state
 * the first time a pair of component states appears, and that state accepts when both components
 * are final.
 */
package Valbetec.internal.algorithms

import scala.collection.mutable

import Valbetec.model.{AutomatonState, Const, Interval, Utf16IntervalAutomaton}
import Valbetec.internal.automata.{StatePairKey, Utf16AutomatonBuilder}
import Valbetec.internal.theories.Utf16IntervalAlgebra

private[Valbetec] object Utf16Intersection {
  private final case class Edge(
    lower: Int,
    upper: Int,
    label: Interval,
    target: AutomatonState)

  private final class Outgoing(val edges: Array[Edge]) {
    /**
     * The running maximum never decreases, so firstCandidate can binary-search it even though
     * edges are sorted only by lower bound.
     */
    val upperPrefix: Array[Int] = {
      val result = Array.ofDim[Int](edges.length)
      var maximum = -1
      var index = 0
      while index < edges.length do
        maximum = math.max(maximum, edges(index).upper)
        result(index) = maximum
        index += 1
      result
    }

    // First edge whose running maximum upper bound reaches lower
    def firstCandidate(lower: Int): Int = {
      var start = 0
      var end = edges.length
      while start < end do
        val middle = start + (end - start) / 2
        // Every edge before the returned index ends below lower, so none can overlap an interval
        // starting there. Example: uppers 5, 15, 30 give prefix 5, 15, 30, and lower 10 returns
        // index 1.
        if upperPrefix(middle) < lower then start = middle + 1
        else end = middle
      start
    }
  }

  private final class Index(automaton: Utf16IntervalAutomaton) {
    private val cache: mutable.LongMap[Outgoing] = mutable.LongMap.empty

    def apply(state: AutomatonState): Outgoing =
      cache.getOrElseUpdate(
        state.id, {
          val edges = automaton.transitionsFrom(state).iterator
            .map { case (_, label, target) =>
              // Only labels with constant bounds at the head of both sides are accepted; anything
              // else throws IllegalStateException.
              label.left.head match
                case Const(lower) =>
                  label.right.head match
                    case Const(upper) => Edge(lower, upper, label, target)
                    case _            => throw IllegalStateException("non-constant native upper bound")
                case _ => throw IllegalStateException("non-constant native lower bound")
            }
            .toArray
            .sortBy(_.lower)
          Outgoing(edges)
        })
  }

  def intersect(left: Utf16IntervalAutomaton,
                right: Utf16IntervalAutomaton): Utf16IntervalAutomaton = {
    require(left.epsilonTransitions.isEmpty && right.epsilonTransitions.isEmpty,
      "native intersection requires epsilon-free inputs")
    val builder = Utf16AutomatonBuilder()
    val leftIndex = Index(left)
    val rightIndex = Index(right)
    val leftFinals = left.finalStates.toSet
    val rightFinals = right.finalStates.toSet
    val pairs = mutable.LongMap.empty[Int]
    val leftStates = mutable.ArrayBuffer.empty[AutomatonState]
    val rightStates = mutable.ArrayBuffer.empty[AutomatonState]
    val productStates = mutable.ArrayBuffer.empty[AutomatonState]
    val accepting = mutable.ArrayBuffer.empty[AutomatonState]
    def stateFor(a: AutomatonState, b: AutomatonState): AutomatonState =
      val key = StatePairKey(a.id, b.id)
      // The stored value is a position shared by productStates, leftStates and rightStates, so
      // those three buffers must always grow together.
      pairs.get(key) match
        case Some(index) => productStates(index)
        case None =>
          val state = builder.newState
          pairs.update(key, productStates.length)
          leftStates += a
          rightStates += b
          productStates += state
          if leftFinals(a) && rightFinals(b) then accepting += state
          state
    builder.setInitialState(stateFor(left.initialState, right.initialState))
    var current = 0
    // productStates doubles as the work queue: stateFor appends pairs while this loop runs, and it
    // ends once every discovered pair is expanded.
    while current < productStates.length do
      val from = productStates(current)
      val leftEdges = leftIndex(leftStates(current)).edges
      val indexedRight = rightIndex(rightStates(current))
      val rightEdges = indexedRight.edges
      var i = 0
      while i < leftEdges.length do
        val a = leftEdges(i)
        // Below 8 right edges a linear scan from the start replaces the binary search.
        val searchStart = if rightEdges.length < 8 then 0
        else indexedRight.firstCandidate(a.lower)
        var j = searchStart
        // Right edges are sorted by lower, so after one starts past a.upper none later can
        // overlap; the upper check skips earlier ones ending before a.lower. Example: a = [10,20]
        // against [0,5], [3,15], [25,30] skips [0,5], emits [10,15], and stops at [25,30].
        while j < rightEdges.length && rightEdges(j).lower <= a.upper do
          val b = rightEdges(j)
          if b.upper >= a.lower then
            val lower = math.max(a.lower, b.lower)
            val upper = math.min(a.upper, b.upper)
            val label =
              // An operand's own label is reused when the overlap covers that edge's whole
              // interval; only a strict sub-range gets a new label.
              if lower == a.lower && upper == a.upper then a.label
              else if lower == b.lower && upper == b.upper then b.label
              else Utf16IntervalAlgebra.default.range(lower, upper)
            builder.addTransition(from, label, stateFor(a.target, b.target))
          j += 1
        i += 1
      current += 1
    builder.setAccepting(accepting.toVector)
    builder.resultNormalized
  }
}
