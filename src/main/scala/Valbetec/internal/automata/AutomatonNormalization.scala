/*
 * Turns an OctoPA into a plain Graph of states, labelled edges and epsilon edges, removes the
 * epsilon edges by closure lifting, trims the graph to live states, and can feed a Graph back into
 * an OctoPABuilder. The main entry is normalize: it normalizes labels through the GuardTheory and
 * drops labels that come back absent or empty, runs epsilon elimination when there are epsilon
 * edges, and then calls finalizeEpsilonFree. That step maps states to integer indices, merges
 * transitions that share both endpoints by joining their labels, and keeps only states reachable
 * from the initial state that can also reach an accepting state. The two eliminateEpsilon
 * overloads share the lifting logic, one working on graphs and one on automata through snapshot
 * and rebuild.
 */
package Valbetec.internal.automata

import scala.collection.mutable

import Valbetec.model.{AutomatonState, OctoPA}
import Valbetec.spi.GuardTheory

private[Valbetec] object AutomatonNormalization {
  /**
   * The states field need not list every endpoint, so both eliminateEpsilon and
   * finalizeEpsilonFree also collect states from the initial, final and edge fields.
   */
  final case class Graph[Label](
      initialState: AutomatonState,
      states: Vector[AutomatonState],
      finalStates: Vector[AutomatonState],
      transitions: Vector[(AutomatonState, Label, AutomatonState)],
      epsilonTransitions: Vector[(AutomatonState, AutomatonState)]
  )

  /**
   * Each collection is copied into a Vector in the automaton's own iteration order, and that order
   * decides state and transition order downstream.
   */
  def snapshot[Label, Character, ParamValue](
      automaton: OctoPA[Label, Character, ParamValue]
  ): Graph[Label] =
    Graph(
      initialState = automaton.initialState,
      states = automaton.states.toVector,
      finalStates = automaton.finalStates.toVector,
      transitions = automaton.transitions.toVector,
      epsilonTransitions = automaton.epsilonTransitions.toVector
    )

  /**
   * Each state p gets an edge p -label-> s for every q in closure(p), every edge q -label-> r and
   * every s in closure(r); p is accepting if its closure holds an old final. Example: with A eps
   * B, B -x-> C and C final, closure(A) is {A, B}, so both A -x-> C and B -x-> C are produced, and
   * neither A nor B becomes final.
   */
  def eliminateEpsilon[Label](graph: Graph[Label]): Graph[Label] = {
    if (graph.epsilonTransitions.isEmpty) {
      graph
    } else {
      // The insertion-ordered set keeps the first-seen order, so the output is deterministic and
      // also includes states named only by edges.
      val orderedStates = mutable.LinkedHashSet.empty[AutomatonState]
      graph.states.foreach(orderedStates += _)
      orderedStates += graph.initialState
      graph.finalStates.foreach(orderedStates += _)
      graph.transitions.foreach { case (from, _, to) =>
        orderedStates += from
        orderedStates += to
      }
      graph.epsilonTransitions.foreach { case (from, to) =>
        orderedStates += from
        orderedStates += to
      }
      val states = orderedStates.toVector

      val epsilonBySource = graph.epsilonTransitions.groupMap(_._1)(_._2)
      val closures = mutable.LinkedHashMap.empty[AutomatonState, Vector[AutomatonState]]
      // Epsilon closure of a state (including the state itself), memoized per root.
      def closureOf(root: AutomatonState): Vector[AutomatonState] =
        closures.getOrElseUpdate(
          root, {
            // A state is pushed only when it is first added to seen, so epsilon cycles terminate
            // and each state is expanded once.
            val seen = mutable.LinkedHashSet(root)
            val stack = mutable.Stack(root)
            while (stack.nonEmpty) {
              val state = stack.pop()
              epsilonBySource.getOrElse(state, Vector.empty).foreach { next =>
                if (seen.add(next)) stack.push(next)
              }
            }
            seen.toVector
          }
        )

      val transitionsBySource = graph.transitions.groupMap(_._1)(identity)
      // One lifted edge can arise through several closure paths; the set stores each triple once.
      val lifted = mutable.LinkedHashSet.empty[(AutomatonState, Label, AutomatonState)]
      states.foreach { from =>
        closureOf(from).foreach { source =>
          transitionsBySource.getOrElse(source, Vector.empty).foreach {
            case (_, label, directTarget) =>
              closureOf(directTarget).foreach { target => lifted += ((from, label, target)) }
          }
        }
      }

      val oldFinals = graph.finalStates.toSet
      val liftedFinals = states.filter(state => closureOf(state).exists(oldFinals))

      // The initial state stays the same and is already in states, because it was added to
      // orderedStates.
      graph.copy(
        states = states,
        finalStates = liftedFinals,
        transitions = lifted.toVector,
        epsilonTransitions = Vector.empty
      )
    }
  }

  /**
   * With epsilon edges, labels are normalized before lifting so duplicate lifted triples compare
   * equal and collapse. normalizeLabels = false then stops finalizeEpsilonFree from normalizing
   * them a second time.
   */
  def normalize[Label, Character, ParamValue](graph: Graph[Label])(using
      algebra: GuardTheory[Label, Character, ParamValue]
  ): Graph[Label] = {
    if (graph.epsilonTransitions.isEmpty) {
      finalizeEpsilonFree(graph, normalizeLabels = true)
    } else {
      val normalizedTransitions = mutable.LinkedHashSet.empty[(AutomatonState, Label, AutomatonState)]
      graph.transitions.foreach { case (from, label, to) =>
        algebra.normalize(label) match {
          // A label that normalizes to None or to an empty guard removes the transition entirely.
          case Some(normalized) if !algebra.isEmpty(normalized) =>
            normalizedTransitions += ((from, normalized, to))
          case _ => ()
        }
      }
      finalizeEpsilonFree(
        eliminateEpsilon(graph.copy(transitions = normalizedTransitions.toVector)),
        normalizeLabels = false
      )
    }
  }

  private def finalizeEpsilonFree[Label, Character, ParamValue](
      graph: Graph[Label],
      normalizeLabels: Boolean
  )(using algebra: GuardTheory[Label, Character, ParamValue]): Graph[Label] = {
    // Throws IllegalArgumentException if any epsilon edge remains, because the reachability passes
    // below follow labelled edges only.
    require(graph.epsilonTransitions.isEmpty)
    // Each transition can bring at most two new states; this estimate is capped at 65536 so
    // presizing stays bounded, and the +1 covers the initial state.
    val estimatedDiscoveredStates = math.min(
      graph.transitions.size.toLong * 2L,
      65536L
    )
    val expectedStateEntries = math.min(
      Int.MaxValue.toLong,
      graph.states.size.toLong + graph.finalStates.size.toLong + estimatedDiscoveredStates + 1L
    ).toInt

    val orderedStates = mutable.ArrayBuffer.empty[AutomatonState]
    orderedStates.sizeHint(expectedStateEntries)
    val stateIndex = mutable.HashMap.empty[AutomatonState, Int]
    stateIndex.sizeHint(expectedStateEntries)

    // Assigns dense indices in first-seen order: listed states, then initial, then finals, then
    // transition endpoints. An index is always its position in orderedStates.
    def register(state: AutomatonState): Int =
      stateIndex.get(state) match
        case Some(index) => index
        case None =>
          val index = orderedStates.length
          stateIndex.update(state, index)
          orderedStates += state
          index

    graph.states.foreach(register)
    val initialIndex = register(graph.initialState)
    val finalIndices = mutable.ArrayBuffer.empty[Int]
    finalIndices.sizeHint(graph.finalStates.size)
    // A final state listed twice yields a duplicate index, which finalSeen filters out later.
    graph.finalStates.foreach(state => finalIndices += register(state))

    val transitionFrom = mutable.ArrayBuffer.empty[Int]
    val transitionTo = mutable.ArrayBuffer.empty[Int]
    val transitionLabels = mutable.ArrayBuffer.empty[Label]
    transitionFrom.sizeHint(graph.transitions.size)
    transitionTo.sizeHint(graph.transitions.size)
    transitionLabels.sizeHint(graph.transitions.size)
    graph.transitions.foreach { case (from, label, to) =>
      val fromIndex = register(from)
      val toIndex = register(to)
      // Endpoints are registered even when the label is dropped, so such states exist but can only
      // be pruned if nothing else reaches them.
      if (normalizeLabels) {
        algebra.normalize(label) match {
          case Some(normalized) if !algebra.isEmpty(normalized) =>
            transitionFrom += fromIndex
            transitionTo += toIndex
            transitionLabels += normalized
          case _ => ()
        }
      } else {
        transitionFrom += fromIndex
        transitionTo += toIndex
        transitionLabels += label
      }
    }

    val stateCount = orderedStates.length
    // -1 ends each per-state linked list of group indices.
    val outgoingHeads = Array.fill(stateCount)(-1)
    val incomingHeads = Array.fill(stateCount)(-1)
    val transitionCount = transitionLabels.length
    val endpointIndex = new mutable.LongMap[Int](
      math.min(Int.MaxValue.toLong, math.max(16L, transitionCount.toLong * 2L + 1L)).toInt
    )
    // Each transition opens at most one group, so transitionCount is a safe bound for all
    // per-group arrays.
    val groupFrom = new Array[Int](transitionCount)
    val groupTo = new Array[Int](transitionCount)
    val groupFirstLabel = mutable.ArrayBuffer.empty[Label]
    // None means the group holds a single label, kept in groupFirstLabel; a second label turns it
    // into a set that holds both and drops repeats.
    val groupLabels = mutable.ArrayBuffer.empty[Option[mutable.LinkedHashSet[Label]]]
    groupFirstLabel.sizeHint(transitionCount)
    groupLabels.sizeHint(transitionCount)
    val nextOutgoing = new Array[Int](transitionCount)
    val nextIncoming = new Array[Int](transitionCount)
    var groupCount = 0

    def endpointKey(from: Int, to: Int): Long =
      StatePairKey(from, to)

    // Transitions sharing the same endpoints form one group, linked into
    // per-state outgoing and incoming edge lists.
    def add(fromIndex: Int, label: Label, toIndex: Int): Unit = {
      val key = endpointKey(fromIndex, toIndex)
      val proposed = groupCount
      // Existing group indices are all below groupCount, so getting back proposed means the
      // endpoint pair is new.
      val index = endpointIndex.getOrElseUpdate(key, proposed)
      if (index == proposed) {
        groupFrom(index) = fromIndex
        groupTo(index) = toIndex
        groupFirstLabel += label
        groupLabels += None
        // New groups are put at the head of their lists, so each list runs newest first.
        nextOutgoing(index) = outgoingHeads(fromIndex)
        outgoingHeads(fromIndex) = index
        nextIncoming(index) = incomingHeads(toIndex)
        incomingHeads(toIndex) = index
        groupCount += 1
      } else {
        groupLabels(index) match {
          case Some(labels) => labels += label
          case None =>
            groupLabels(index) = Some(mutable.LinkedHashSet(groupFirstLabel(index), label))
        }
      }
    }

    var transition = 0
    while (transition < transitionLabels.length) {
      add(transitionFrom(transition), transitionLabels(transition), transitionTo(transition))
      transition += 1
    }

    // Forward reachability from the initial state.
    val reachable = Array.fill(stateCount)(false)
    // A state is marked before it is enqueued and is enqueued at most once, so stateCount slots
    // suffice; the same array is reused for the backward pass.
    val queue = new Array[Int](stateCount)
    var queueHead = 0
    var queueTail = 0
    reachable(initialIndex) = true
    queue(queueTail) = initialIndex
    queueTail += 1
    while (queueHead < queueTail) {
      val state = queue(queueHead)
      queueHead += 1
      var edge = outgoingHeads(state)
      while (edge >= 0) {
        val target = groupTo(edge)
        if (!reachable(target)) {
          reachable(target) = true
          queue(queueTail) = target
          queueTail += 1
        }
        edge = nextOutgoing(edge)
      }
    }

    val finalSeen = Array.fill(stateCount)(false)
    val reachableFinals = mutable.ArrayBuffer.empty[Int]
    reachableFinals.sizeHint(finalIndices.size)
    finalIndices.foreach { index =>
      if (reachable(index) && !finalSeen(index)) {
        finalSeen(index) = true
        reachableFinals += index
      }
    }

    // No accepting state is reachable, so the language is empty and the result keeps only the
    // initial state, with no finals or transitions.
    if (reachableFinals.isEmpty) {
      Graph(
        initialState = graph.initialState,
        states = Vector(graph.initialState),
        finalStates = Vector.empty,
        transitions = Vector.empty,
        epsilonTransitions = Vector.empty
      )
    } else {
      // Backward reachability from the reachable final states.
      val coReachable = Array.fill(stateCount)(false)
      // The backward pass walks the incoming lists, starting from every reachable final state.
      queueHead = 0
      queueTail = 0
      reachableFinals.foreach { index =>
        coReachable(index) = true
        queue(queueTail) = index
        queueTail += 1
      }
      while (queueHead < queueTail) {
        val state = queue(queueHead)
        queueHead += 1
        var edge = incomingHeads(state)
        while (edge >= 0) {
          val source = groupFrom(edge)
          if (!coReachable(source)) {
            coReachable(source) = true
            queue(queueTail) = source
            queueTail += 1
          }
          edge = nextIncoming(edge)
        }
      }

      val liveStates = Vector.newBuilder[AutomatonState]
      liveStates.sizeHint(stateCount)
      var state = 0
      while (state < stateCount) {
        // Live states are those both reachable and co-reachable, emitted in index order.
        if (reachable(state) && coReachable(state)) liveStates += orderedStates(state)
        state += 1
      }

      val liveFinals = Vector.newBuilder[AutomatonState]
      liveFinals.sizeHint(reachableFinals.size)
      reachableFinals.foreach { index =>
        if (coReachable(index)) liveFinals += orderedStates(index)
      }

      val liveTransitions = Vector.newBuilder[(AutomatonState, Label, AutomatonState)]
      liveTransitions.sizeHint(groupCount)
      var group = 0
      while (group < groupCount) {
        val from = groupFrom(group)
        val to = groupTo(group)
        // A group survives only if both endpoints are live; for example, an edge into a state that
        // cannot reach a final is dropped.
        if (reachable(from) && coReachable(from) && reachable(to) && coReachable(to)) {
          groupLabels(group) match {
            case None =>
              // A single-label group is emitted as is, since its label was already normalized
              // either up front or in the transition loop.
              liveTransitions += ((orderedStates(from), groupFirstLabel(group), orderedStates(to)))
            case Some(labels) =>
              val emitted = mutable.LinkedHashSet.empty[Label]
              // Several labels on one endpoint pair are combined with algebra.join; each result is
              // normalized, empty ones are dropped, and the set removes duplicates, so a group can
              // yield zero, one or several edges.
              algebra.join(labels.toSeq*).foreach { joined =>
                algebra.normalize(joined) match {
                  case Some(normalized) if !algebra.isEmpty(normalized) => emitted += normalized
                  case _ => ()
                }
              }
              emitted.foreach { label =>
                liveTransitions += ((orderedStates(from), label, orderedStates(to)))
              }
          }
        }
        group += 1
      }

      Graph(
        initialState = graph.initialState,
        states = liveStates.result(),
        finalStates = liveFinals.result(),
        transitions = liveTransitions.result(),
        epsilonTransitions = Vector.empty
      )
    }
  }

  /**
   * Pushes the initial state, the accepting states and all edges into the builder; graph.states is
   * not passed, so only states named by these fields reach it. eliminateEpsilon = false takes the
   * graph as given.
   */
  def rebuild[Label, Character, ParamValue](
      graph: Graph[Label],
      builder: OctoPABuilder[Label, Character, ParamValue]
  ): OctoPA[Label, Character, ParamValue] = {
    builder.setInitialState(graph.initialState)
    builder.setAccepting(graph.finalStates)
    graph.transitions.foreach { case (from, label, to) =>
      builder.addTransition(from, label, to)
    }
    graph.epsilonTransitions.foreach { case (from, to) =>
      builder.addEpsilonTransition(from, to)
    }
    builder.result(eliminateEpsilon = false)
  }

  def eliminateEpsilon[Label, Character, ParamValue](
      automaton: OctoPA[Label, Character, ParamValue],
      builder: OctoPABuilder[Label, Character, ParamValue]
  ): OctoPA[Label, Character, ParamValue] =
    // With no epsilon edges, the same automaton instance is returned and the builder is left
    // unused.
    if (automaton.epsilonTransitions.isEmpty) automaton
    else rebuild(eliminateEpsilon(snapshot(automaton)), builder)
}
