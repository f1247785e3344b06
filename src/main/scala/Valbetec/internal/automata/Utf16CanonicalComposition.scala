/*
 * Builds the union and the concatenation of two canonical live UTF-16 interval automata without
 * epsilon transitions. Each operation copies operand states under fresh ids from one allocator, so
 * the copies never collide. Union routes both operands' initial transitions out of a new shared
 * root. Concatenation fuses left finals that have no outgoing transitions with the right initial
 * state, and copies the right initial transitions onto the other left finals. Labels that end up
 * on the same state pair are joined before the result goes to Utf16AutomatonFactory.fromCanonical.
 */
package Valbetec.internal.automata

import Valbetec.internal.theories.Utf16IntervalAlgebra
import Valbetec.model.{AutomatonState, Interval, Utf16IntervalAutomaton}
import scala.collection.mutable

private[Valbetec] object Utf16CanonicalComposition:
  /**
   * Hands out ids 0 through Int.MaxValue in order; a new allocator is made per operation, so ids
   * are unique only within one result.
   */
  private final class StateAllocator:
    private var nextId: Long = 0L

    def fresh(): AutomatonState =
      // When nextId equals Int.MaxValue that id is still issued; only the call after it throws.
      if nextId > Int.MaxValue.toLong then throw new IllegalStateException("Automaton state id space exhausted")
      val id = AutomatonState(nextId.toInt)
      nextId += 1
      id

  private def requireCanonical(automaton: Utf16IntervalAutomaton): Unit =
    require(
      automaton.canonicalLive,
      "direct UTF-16 composition requires canonical live operands",
    )

  def union(left: Utf16IntervalAutomaton, right: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    requireCanonical(left)
    requireCanonical(right)
    // An operand with no final states accepts nothing, so the other operand is already the union.
    if left.finalStates.isEmpty then return right
    if right.finalStates.isEmpty then return left

    val allocator = StateAllocator()
    val root = allocator.fresh()
    val resultTransitions = Vector.newBuilder[(AutomatonState, Interval, AutomatonState)]
    val resultFinals = mutable.LinkedHashSet.empty[AutomatonState]

    // Copies an operand under fresh ids; its initial state is merged into the shared root
    // and only kept as a separate state when some transition re-enters it.
    def appendOperand(operand: Utf16IntervalAutomaton): Unit =
      val initial = operand.initialState
      val transitions = operand.transitions
      // A copy of the initial state is needed only if some transition re-enters it; otherwise the
      // root alone stands in for it.
      val retainInitial = transitions.exists(_._3 == initial)
      val stateMap = mutable.LongMap.empty[AutomatonState]
      operand.states.foreach { state =>
        if state != initial || retainInitial then stateMap.update(state.id, allocator.fresh())
      }
      def mapped(state: AutomatonState): AutomatonState = stateMap(state.id)
      transitions.foreach { case (from, label, to) =>
        val target = mapped(to)
        // Example: left s0 -a-> s1 and right t0 -b-> t0. The right root gets 'b' into the copy of
        // t0, and that copy keeps its own 'b' loop.
        if from == initial then
          resultTransitions += ((root, label, target))
          if retainInitial then resultTransitions += ((mapped(initial), label, target))
        else resultTransitions += ((mapped(from), label, target))
      }
      operand.finalStates.foreach { state =>
        // An accepting initial state makes the root accepting, and also its retained copy, which
        // is reachable again later.
        if state == initial then
          resultFinals += root
          if retainInitial then resultFinals += mapped(initial)
        else resultFinals += mapped(state)
      }
    appendOperand(left)
    appendOperand(right)
    Utf16AutomatonFactory.fromCanonical(root, resultFinals.toVector, resultTransitions.result())

  def concatenate(left: Utf16IntervalAutomaton, right: Utf16IntervalAutomaton): Utf16IntervalAutomaton =
    requireCanonical(left)
    requireCanonical(right)
    // An empty left or right language makes the concatenation empty, so that operand is returned
    // unchanged.
    if left.finalStates.isEmpty then return left
    if right.finalStates.isEmpty then return right
    // An automaton whose only word is the empty string is the identity for concatenation.
    if isEpsilonOnly(left) then return right
    if isEpsilonOnly(right) then return left

    val leftInitial = left.initialState
    val rightInitial = right.initialState
    val leftFinalOrder = left.finalStates.toVector
    // Left finals without outgoing transitions are fused with the right initial state.
    val terminalLeftFinals = leftFinalOrder.iterator.filter(state => left.transitionsFrom(state).isEmpty).toSet
    val rightTransitions = right.transitions
    // The right initial state needs its own id when terminal left finals fuse into it, or when
    // right transitions loop back to it.
    val retainRightInitial =
      terminalLeftFinals.nonEmpty || rightTransitions.exists(_._3 == rightInitial)
    val allocator = StateAllocator()

    val rightMap = mutable.LongMap.empty[AutomatonState]
    right.states.foreach { state =>
      if state != rightInitial || retainRightInitial then rightMap.update(state.id, allocator.fresh())
    }
    // junction is Some whenever terminalLeftFinals is non-empty, so the junction.get on the left
    // copy cannot fail there.
    val junction = if retainRightInitial then Some(rightMap(rightInitial.id)) else None

    val leftMap = mutable.LongMap.empty[AutomatonState]
    left.states.foreach { state =>
      val mapped =
        if terminalLeftFinals.contains(state) then junction.get
        else allocator.fresh()
      leftMap.update(state.id, mapped)
    }
    def mappedLeft(state: AutomatonState): AutomatonState = leftMap(state.id)
    def mappedRight(state: AutomatonState): AutomatonState = rightMap(state.id)

    val directTransitions = Vector.newBuilder[(AutomatonState, Interval, AutomatonState)]
    // These parallel buffers hold, in first-seen order, each state pair that may receive several
    // labels. Separate left finals now share the junction, and right initial loops copied onto
    // left finals also end at it.
    val boundaryIndexes = mutable.LongMap.empty[Int]
    val boundaryFrom = mutable.ArrayBuffer.empty[AutomatonState]
    val boundaryTo = mutable.ArrayBuffer.empty[AutomatonState]
    val boundaryLabels = mutable.ArrayBuffer.empty[mutable.ArrayBuffer[Interval]]

    // Collects labels per endpoint pair so they can be joined before being emitted.
    def addBoundary(from: AutomatonState, label: Interval, to: AutomatonState): Unit =
      val key = StatePairKey(from.id, to.id)
      boundaryIndexes.get(key) match
        case Some(index) => boundaryLabels(index) += label
        case None =>
          val index = boundaryLabels.length
          boundaryIndexes.update(key, index)
          boundaryFrom += from
          boundaryTo += to
          boundaryLabels += mutable.ArrayBuffer(label)

    left.transitions.foreach { case (from, label, to) =>
      val mappedFrom = mappedLeft(from)
      val mappedTo = mappedLeft(to)
      // Example: s0 -a-> s1 with s1 a final without transitions. s1 maps to the junction, so the
      // edge becomes s0' -a-> junction and joins any other labels from s0' that reach the
      // junction.
      if terminalLeftFinals.contains(to) then addBoundary(mappedFrom, label, mappedTo)
      else directTransitions += ((mappedFrom, label, mappedTo))
    }

    rightTransitions.foreach { case (from, label, to) =>
      // An unretained right initial state has no copy; its transitions are instead replicated from
      // each non-terminal left final below.
      if from != rightInitial || retainRightInitial then
        directTransitions += ((mappedRight(from), label, mappedRight(to)))
    }

    val rightInitialTransitions = right.transitionsFrom(rightInitial)
    leftFinalOrder.iterator.filterNot(terminalLeftFinals.contains).foreach { leftFinal =>
      val mappedFinal = mappedLeft(leftFinal)
      rightInitialTransitions.foreach { case (_, label, to) =>
        val mappedTarget = mappedRight(to)
        // A right initial self-loop copied onto a left final leads into the junction copy of the
        // right initial state.
        if to == rightInitial then addBoundary(mappedFinal, label, mappedTarget)
        else directTransitions += ((mappedFinal, label, mappedTarget))
      }
    }

    var boundaryIndex = 0
    // Each pair's labels are joined, and every interval the join returns becomes one transition.
    while boundaryIndex < boundaryLabels.length do
      Utf16IntervalAlgebra.default
        .join(boundaryLabels(boundaryIndex).toSeq*)
        .foreach(label =>
          directTransitions += ((boundaryFrom(boundaryIndex), label, boundaryTo(boundaryIndex)))
        )
      boundaryIndex += 1

    val resultFinals = mutable.LinkedHashSet.empty[AutomatonState]
    right.finalStates.foreach { state =>
      if state != rightInitial || retainRightInitial then resultFinals += mappedRight(state)
    }
    // If the right side accepts the empty string, every left final stays accepting; terminal ones
    // map to the junction.
    if right.finalStates.contains(rightInitial) then
      leftFinalOrder.foreach(state => resultFinals += mappedLeft(state))
    Utf16AutomatonFactory.fromCanonical(
      mappedLeft(leftInitial),
      resultFinals.toVector,
      directTransitions.result(),
    )

  private def isEpsilonOnly(automaton: Utf16IntervalAutomaton): Boolean =
    // There are no transitions and the initial state accepts, so the only word is the empty
    // string.
    automaton.transitions.isEmpty && automaton.finalStates.contains(automaton.initialState)
end Utf16CanonicalComposition
