/*
 * Represents a finite automaton over UTF-16 code units whose edges carry closed integer intervals,
 * and answers emptiness, sample-word, membership and determinism queries over it. The companion
 * checks label shape on every construction and offers two builders: collected, which allows
 * epsilon edges and any graph shape, and canonical, which demands an epsilon-free graph with
 * disjoint, non-touching parallel labels where every state lies on an initial-to-final path.
 * Membership first tries a packed array index compiled lazily for deterministic automata and
 * otherwise simulates state sets. Epsilon edges are handled by expanding closures around each
 * consuming transition. Sample words come from breadth-first search and spell each edge with its
 * interval's lower bound.
 */
package Valbetec.model

import Valbetec.spi.{NamedVariable, RunModel, TheoryOwner}

/**
 * The constructor is private, so instances come only from collected or canonical in the companion.
 */
final class Utf16IntervalAutomaton private (
    override val initialState: AutomatonState,
    override val finalStates: Vector[AutomatonState],
    override val transitions: Vector[(AutomatonState, Interval, AutomatonState)],
    override val epsilonTransitions: Vector[(AutomatonState, AutomatonState)])
    extends OctoPA[Interval, Char16, Unit]:
  import Utf16IntervalAutomaton.*
  override val theoryOwner: TheoryOwner =
    Utf16IntervalAutomaton.theoryOwner

  // Throws IllegalArgumentException for any label that is not a single Const on each side within 0
  // to Char16.Max, which is what lets lower and upper below assume the Const case for transition
  // labels.
  requireCanonicalLabels(transitions)

  /**
   * True only when there are no epsilon edges and the companion's label-separation and liveness
   * checks pass; canonical rejects the graph when this is false.
   */
  private[Valbetec] val canonicalLive =
    epsilonTransitions.isEmpty &&
      Utf16IntervalAutomaton.isCanonicalLiveGraph(
        initialState,
        finalStates,
        transitions
      )

  private lazy val acceptingStateSet =
    finalStates.toSet

  private lazy val hasEpsilonTransitions =
    epsilonTransitions.nonEmpty

  override val parameters: Seq[NamedVariable] =
    Seq.empty

  override lazy val isStructurallyEmpty: Boolean =
    computeStructuralEmptiness(_ => false)

  override lazy val isEmpty: Boolean =
    isStructurallyEmpty

  /**
   * Reads only the head of the left bound; for labels of this automaton's transitions the
   * construction check guarantees a single Const there.
   */
  inline private def lower(label: Interval): Int =
    label.left.head match
      case Const(bound) =>
        bound
      case _ =>
        throw new IllegalStateException(
          s"native UTF-16 label is not canonical: $label"
        )

  inline private def upper(label: Interval): Int =
    label.right.head match
      case Const(bound) =>
        bound
      case _ =>
        throw new IllegalStateException(
          s"native UTF-16 label is not canonical: $label"
        )

  /**
   * Inclusive on both ends: with label [97,122], 97 and 122 match and 123 does not.
   */
  inline private def contains(label: Interval, character: Char16): Boolean =
    val value = Char16.value(character)
    lower(label) <= value && value <= upper(label)

  /**
   * Without epsilon edges this is a plain index loop over the state's outgoing transitions. With
   * them, every transition leaving any state in the closure of state is reported once for each
   * state in the closure of its target, so callers see epsilon moves folded into single consuming
   * steps.
   */
  private def foreachConsumingTransition(
      state: AutomatonState
  )(consume: (Interval, AutomatonState) => Unit): Unit =
    if !hasEpsilonTransitions then
      val outgoing = transitionsFrom(state)
      var index = 0
      while index < outgoing.length do
        val (_, label, target) = outgoing(index)
        consume(label, target)
        index += 1
    else
      // Each (label, target) pair is reported once even when reached through several closures.
      val emitted =
        scala.collection.mutable.LinkedHashSet.empty[(Interval, AutomatonState)]

      epsilonClosureFrom(state).foreach { source =>
        transitionsFrom(source).foreach {
          case (_, label, directTarget) =>
            epsilonClosureFrom(directTarget).foreach { target =>
              if emitted.add((label, target)) then
                consume(label, target)
            }
        }
      }

  /**
   * Lazy, so the search runs at most once per instance and every acceptedRun call reuses its
   * result.
   */
  private lazy val acceptedWordSnapshot:
      Option[(Vector[Char16], Witness[Interval, Unit])] =
    computeAcceptedWord()

  override def acceptedRun:
      Option[SymbolicRunWitness[Interval, Char16, Unit]] =
    acceptedWordSnapshot.map { case (word, witness) =>
      SymbolicRunWitness(
        witness.states,
        witness.edges,
        witness.edges.map(_.label),
        Some(RunModel(word, ())),
        acceptedRunOrigin
      )
    }

  /**
   * Breadth-first from initialState, so the first accepting state dequeued ends a path with the
   * fewest consuming edges; None when no accepting state is reachable.
   */
  private def computeAcceptedWord():
      Option[(Vector[Char16], Witness[Interval, Unit])] =
    val queue = scala.collection.mutable.Queue(initialState)
    // A state is marked when first enqueued, so it gets exactly one predecessor entry and the
    // backward walk in acceptedResult always ends at initialState, which has none.
    val seen = scala.collection.mutable.HashSet(initialState)
    val predecessor =
      scala.collection.mutable.HashMap
        .empty[AutomatonState, (AutomatonState, Interval, Char16)]

    def isAccepting(state: AutomatonState): Boolean =
      // With epsilon edges a state counts as accepting when a final state lies in its epsilon
      // closure.
      if hasEpsilonTransitions then
        epsilonClosureFrom(state).exists(acceptingStateSet.contains)
      else acceptingStateSet.contains(state)

    def acceptedResult(end: AutomatonState):
        Option[(Vector[Char16], Witness[Interval, Unit])] =
      val reversedStates = scala.collection.mutable.ArrayBuffer(end)
      val reversedEdges =
        scala.collection.mutable.ArrayBuffer.empty[PathEdge[Interval]]
      val reversedWord =
        scala.collection.mutable.ArrayBuffer.empty[Char16]
      var cursor = end
      // Collects states, edges and symbols backwards along predecessor links, then reverses all
      // three so they read from the start.
      while cursor != initialState do
        val (parent, label, symbol) = predecessor(cursor)
        reversedStates += parent
        reversedEdges += PathEdge(parent, label, cursor)
        reversedWord += symbol
        cursor = parent

      val states = reversedStates.reverseIterator.toVector
      val edges = reversedEdges.reverseIterator.toVector
      val word = reversedWord.reverseIterator.toVector

      Some((word, Witness(states, edges, None)))

    while queue.nonEmpty do
      val state = queue.dequeue()
      if isAccepting(state) then return acceptedResult(state)

      foreachConsumingTransition(state) { (label, target) =>
        if seen.add(target) then
          // The witness character is the label's lower bound: s0 -[97,122]-> s1 -[48,57]-> s2 with
          // s2 final yields the word (97, 48).
          predecessor.update(target, (state, label, Char16.unsafe(lower(label))))
          queue.enqueue(target)
      }

    None

  /**
   * None when there are epsilon edges, the automaton is not deterministic or a label cannot be
   * packed; accepts then falls back to set simulation.
   */
  private lazy val deterministicMembershipIndex:
      Option[DeterministicMembershipIndex] =
    compileDeterministicMembershipIndex(this)

  override def accepts(word: Seq[Char16]): Boolean =
    deterministicMembershipIndex match
      case Some(index) =>
        index.accepts(word)
      case None =>
        acceptsNondeterministically(word)

  /**
   * Subset simulation: current holds the states reachable after the characters read so far,
   * already closed under epsilon moves when such edges exist, so acceptance is a direct lookup in
   * the final set.
   */
  private def acceptsNondeterministically(word: Seq[Char16]): Boolean =
    var current =
      scala.collection.mutable.LinkedHashSet.empty[AutomatonState]
    if hasEpsilonTransitions then
      current ++= epsilonClosureFrom(initialState)
    else current += initialState
    var next =
      scala.collection.mutable.LinkedHashSet.empty[AutomatonState]
    val symbols = word.iterator

    // Stops early once no state survives, which can only end in rejection.
    while symbols.hasNext && current.nonEmpty do
      val character = symbols.next()
      next.clear()
      current.foreach { state =>
        transitionsFrom(state).foreach { case (_, label, target) =>
          if contains(label, character) then
            if hasEpsilonTransitions then
              next ++= epsilonClosureFrom(target)
            else next += target
        }
      }
      // Swaps the two sets instead of allocating one per character; next is cleared at the top of
      // the following round.
      val completed = current
      current = next
      next = completed

    current.exists(acceptingStateSet.contains)

  def accepts(value: String): Boolean =
    accepts(value.iterator.map(Char16.unsafe(_)).toVector)

  /**
   * If Char16.from yields None for any value, the result is false and the automaton is never
   * consulted.
   */
  def acceptsInts(values: Seq[Int]): Boolean =
    val symbols = values.map(Char16.from)
    symbols.forall(_.isDefined) && accepts(symbols.flatten)

  /**
   * Breadth-first over (state, position) pairs; each node carries its own path, and seen stops a
   * pair from being expanded twice, so work is bounded by states times word length plus one.
   */
  override def acceptsWithWitness(word: Seq[Char16]):
      Option[Witness[Interval, Unit]] =
    final case class Node(
        state: AutomatonState,
        index: Int,
        states: Vector[AutomatonState],
        edges: Vector[PathEdge[Interval]]
    )

    val symbols = word.toIndexedSeq
    val queue = scala.collection.mutable.Queue(
      Node(initialState, 0, Vector(initialState), Vector.empty)
    )
    val seen =
      scala.collection.mutable.Set((initialState, 0))

    while queue.nonEmpty do
      val node = queue.dequeue()
      // A witness is returned only once every symbol is consumed, with a final state allowed
      // anywhere in the epsilon closure of the last state.
      if node.index == symbols.length then
        if epsilonClosureFrom(node.state).exists(acceptingStateSet.contains)
        then
          return Some(
            Witness(node.states, node.edges, None)
          )
      else
        val character = symbols(node.index)
        foreachConsumingTransition(node.state) { (label, target) =>
          if contains(label, character) then
            val key = (target, node.index + 1)
            if seen.add(key) then
              queue.enqueue(
                Node(
                  target,
                  node.index + 1,
                  node.states :+ target,
                  node.edges :+ PathEdge(node.state, label, target)
                )
              )
        }

    None

  /**
   * Any epsilon edge makes the answer false; otherwise every pair of labels leaving the same state
   * is tested for overlap, whatever their targets.
   */
  override def isDeterministic: Boolean =
    if hasEpsilonTransitions then false
    else
      states.forall { state =>
        val outgoing = transitionsFrom(state)
        outgoing.indices.forall { leftIndex =>
          (leftIndex + 1 until outgoing.length).forall { rightIndex =>
            val left = outgoing(leftIndex)._2
            val right = outgoing(rightIndex)._2

            // Closed intervals overlap when each upper bound reaches the other's lower bound:
            // [0,5] and [5,9] share 5, so the result is false, while [0,5] and [6,9] pass.
            !(upper(left) >= lower(right) && upper(right) >= lower(left))
          }
        }
      }

private[Valbetec] object Utf16IntervalAutomaton:
  /**
   * Created once when the companion initializes and shared by every instance through theoryOwner.
   */
  private val NativeTheoryOwner: TheoryOwner =
    TheoryOwner.fresh()

  private[Valbetec] def theoryOwner: TheoryOwner =
    NativeTheoryOwner

  /**
   * Accepts exactly one Const on each side with 0 <= lower <= upper <= Char16.Max; any other shape
   * throws IllegalArgumentException.
   */
  private def bounds(label: Interval): (Int, Int) =
    (label.left, label.right) match
      case (Seq(Const(lower)), Seq(Const(upper))) =>
        require(
          0 <= lower && lower <= upper && upper <= Char16.Max,
          s"native UTF-16 label is outside the code-unit domain: $label"
        )
        (lower, upper)
      case _ =>
        throw new IllegalArgumentException(
          s"native UTF-16 label is not canonical: $label"
        )

  private[Valbetec] def requireCanonicalLabels(
      transitions: Vector[(AutomatonState, Interval, AutomatonState)]
  ): Unit =
    transitions.foreach(transition => bounds(transition._2))

  private[Valbetec] def isCanonicalLiveGraph(
      initialState: AutomatonState,
      finalStates: Vector[AutomatonState],
      transitions: Vector[(AutomatonState, Interval, AutomatonState)]
  ): Boolean =
    // Duplicate final states or duplicate transitions rule the graph out at once.
    if finalStates.distinct != finalStates ||
      transitions.distinct != transitions
    then false
    else
      // Sorted labels between the same source and target must leave at least one uncovered code
      // unit between them: [0,5] then [7,9] passes because 6 < 7, while [0,5] then [6,9] fails
      // because they touch.
      val endpointLabelsAreCanonical =
        transitions
          .groupMap(transition => (transition._1, transition._3))(_._2)
          .values
          .forall { labels =>
            labels.map(bounds).sorted.sliding(2).forall {
              case Seq(left, right) => left._2 + 1L < right._1
              case _ => true
            }
          }

      // With no final states only an edge-free graph qualifies; otherwise every state mentioned
      // anywhere must be reachable from initialState and able to reach a final state.
      if !endpointLabelsAreCanonical then false
      else if finalStates.isEmpty then transitions.isEmpty
      else
        val states = (
          Iterator(initialState) ++
            finalStates.iterator ++
            transitions.iterator.flatMap(transition =>
              Iterator(transition._1, transition._3)
            )
        ).toSet
        val outgoing =
          transitions.groupMap(_._1)(_._3)
        val incoming =
          transitions.groupMap(_._3)(_._1)

        // Iterative depth-first search with an explicit stack; roots count as reached even when
        // they have no edges.
        def reachableFrom(
            roots: Iterable[AutomatonState],
            edges: Map[AutomatonState, Vector[AutomatonState]]
        ): Set[AutomatonState] =
          val seen =
            scala.collection.mutable.Set.empty[AutomatonState]
          val pending =
            scala.collection.mutable.Stack.empty[AutomatonState]
          roots.foreach { root =>
            if seen.add(root) then pending.push(root)
          }
          while pending.nonEmpty do
            edges.getOrElse(pending.pop(), Vector.empty).foreach { next =>
              if seen.add(next) then pending.push(next)
            }
          seen.toSet

        val reachable =
          reachableFrom(Seq(initialState), outgoing)
        // Searching backwards along incoming edges from the final states finds the states that can
        // still reach acceptance.
        val coReachable =
          reachableFrom(finalStates, incoming)

        states.subsetOf(reachable.intersect(coReachable))

  /**
   * Skips the liveness check, so epsilon edges, dead states and overlapping labels are allowed;
   * only label shape is validated.
   */
  private[Valbetec] def collected(
      initialState: AutomatonState,
      finalStates: Vector[AutomatonState],
      transitions: Vector[(AutomatonState, Interval, AutomatonState)],
      epsilonTransitions: Vector[(AutomatonState, AutomatonState)]
  ): Utf16IntervalAutomaton =
    requireCanonicalLabels(transitions)
    new Utf16IntervalAutomaton(
      initialState,
      finalStates,
      transitions,
      epsilonTransitions
    )

  /**
   * Builds an epsilon-free automaton and throws IllegalArgumentException unless canonicalLive
   * holds.
   */
  private[Valbetec] def canonical(
      initialState: AutomatonState,
      finalStates: Vector[AutomatonState],
      transitions: Vector[(AutomatonState, Interval, AutomatonState)]
  ): Utf16IntervalAutomaton =
    val automaton =
      new Utf16IntervalAutomaton(
        initialState,
        finalStates,
        transitions,
        Vector.empty
      )
    require(
      automaton.canonicalLive,
      "trusted UTF-16 construction received a non-canonical graph"
    )
    automaton

  /**
   * Compressed adjacency: the transitions of state i occupy positions transitionOffsets(i) until
   * transitionOffsets(i + 1) in the parallel ranges and targets arrays.
   */
  private final class DeterministicMembershipIndex(
      initialState: Int,
      accepting: Array[Boolean],
      transitionOffsets: Array[Int],
      transitionRanges: Array[Long],
      transitionTargets: Array[Int]
  ):
    /**
     * Reverses the packing done during compilation: 0x41005A yields lower 0x41 and upper 0x5A.
     */
    inline private def rangeLower(range: Long): Int =
      (range >>> 16).toInt

    inline private def rangeUpper(range: Long): Int =
      (range & 0xffff).toInt

    // Returns the target state index, or -1 when no transition matches.
    inline private def step(state: Int, character: Int): Int =
      // Linear scan taking the first matching range; in a deterministic automaton at most one
      // range can match.
      var transition = transitionOffsets(state)
      val end = transitionOffsets(state + 1)
      var target = -1
      while transition < end && target < 0 do
        val range = transitionRanges(transition)
        if rangeLower(range) <= character && character <= rangeUpper(range)
        then target = transitionTargets(transition)
        transition += 1
      target

    def accepts(word: Seq[Char16]): Boolean =
      word match
        // Indexed sequences are read by position instead of through an iterator; both branches
        // stop as soon as step returns -1 and check state >= 0 before indexing accepting.
        case _: scala.collection.IndexedSeq[?] =>
          val length = word.length
          var state = initialState
          var position = 0
          while position < length && state >= 0 do
            state = step(state, Char16.value(word(position)))
            position += 1
          state >= 0 && accepting(state)
        case _ =>
          var state = initialState
          val symbols = word.iterator
          while symbols.hasNext && state >= 0 do
            state = step(state, Char16.value(symbols.next()))
          state >= 0 && accepting(state)

  private def compileDeterministicMembershipIndex(
      automaton: Utf16IntervalAutomaton
  ): Option[DeterministicMembershipIndex] =
    if automaton.epsilonTransitions.nonEmpty || !automaton.isDeterministic then
      None
    else
      // A state's index is its position in this vector; offsets becomes a prefix sum of outgoing
      // counts, so states with 2, 0 and 3 transitions give offsets 0, 2, 2, 5.
      val states = automaton.states.toVector
      val stateIndexes =
        states.iterator.zipWithIndex.toMap
      val offsets = new Array[Int](states.length + 1)
      var state = 0
      var transitionCount = 0
      while state < states.length do
        offsets(state) = transitionCount
        transitionCount +=
          automaton.transitionsFrom(states(state)).length
        state += 1
      offsets(states.length) = transitionCount

      val ranges = new Array[Long](transitionCount)
      val targets = new Array[Int](transitionCount)
      var transition = 0
      state = 0
      while state < states.length do
        val outgoing = automaton.transitionsFrom(states(state))
        var edge = 0
        while edge < outgoing.length do
          val (_, label, target) = outgoing(edge)
          val lower =
            label.left.head match
              case Const(bound) => bound
              // A non-Const bound or an out-of-range interval abandons compilation with None
              // rather than throwing, so membership falls back to set simulation.
              case _ => return None
          val upper =
            label.right.head match
              case Const(bound) => bound
              case _ => return None
          if lower < 0 || upper > Char16.Max || lower > upper then return None
          // The lower bound goes above bit 16, the upper bound into the low 16 bits.
          ranges(transition) = (lower.toLong << 16) | (upper.toLong & 0xffffL)
          targets(transition) = stateIndexes(target)
          transition += 1
          edge += 1
        state += 1

      val accepting = new Array[Boolean](states.length)
      // Marks each final state's index; all other entries stay false from array initialization.
      automaton.finalStates.foreach { state =>
        accepting(stateIndexes(state)) = true
      }
      Some(
        new DeterministicMembershipIndex(
          stateIndexes(automaton.initialState),
          accepting,
          offsets,
          ranges,
          targets
        )
      )
