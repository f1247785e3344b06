package Valbetec.internal.algorithms

import scala.collection.immutable.BitSet
import scala.collection.mutable
import Valbetec.spi.BooleanGuardCapability
import Valbetec.internal.automata.{OctoPABuilder, Utf16AutomatonBuilder}
import Valbetec.internal.theories.Utf16IntervalAlgebra
import Valbetec.model.*

/**
 * Subset construction for epsilon-free (O)PAs.
 *
 * The symbolic and UTF-16 variants:
 *  - build disjoint labels for every reachable subset;
 *  - send symbols that no source transition covers to a single sink (complete DFA);
 *  - `flipAcceptance` swaps accepting and non-accepting result states (still deterministic).
 */
private[Valbetec] final class Determinization[Label, Character, ParamValue] {
  private type Utf16Pack = Long
  private type Utf16Subset = BitSet

  /**
   * Dedicated determinization path for concrete UTF-16 interval automata.
   *
   * The generic SPI approach computes minterms from guards. For native UTF-16 labels this is
   * unnecessarily expensive: every label is already a constant range. This method instead
   * performs a canonical endpoint sweep per reachable subset and emits one transition per maximal
   * run of UTF-16 segments sharing the same target subset.
   *
   * Invariant: an input interval contributes to the active subset exactly for the contiguous code-unit
   * range [lower, upper], so sorting endpoint events gives all union boundaries without testing guards.
   */
  def determinizeUtf16(
                        aut: Utf16IntervalAutomaton,
                        builder: Utf16AutomatonBuilder,
                        flipAcceptance: Boolean = false
                      ): Utf16IntervalAutomaton = {
    require(aut.epsilonTransitions.isEmpty,
      "determinizeUtf16 requires an epsilon-free automaton")

    val states = aut.states.toVector
    // Dense indices let subsets be BitSets over 0 until stateCount.
    val stateIndex = states.iterator.zipWithIndex.toMap
    val stateCount = states.length
    val acceptingInput =
      new Array[Boolean](stateCount)
    val packedOutgoing =
      new Array[Array[Utf16Pack]](stateCount)

    aut.finalStates.foreach { state =>
      acceptingInput(stateIndex(state)) = true
    }

    var inputState = 0
    while (inputState < stateCount) {
      val outgoing =
        aut.transitionsFrom(states(inputState))
      val packed =
        new Array[Utf16Pack](outgoing.length)

      var edge = 0
      while (edge < outgoing.length) {
        val label =
          outgoing(edge)._2
        val target =
          outgoing(edge)._3
        // A native label must be exactly one lower and one upper bound.
        if (label.left.lengthCompare(1) != 0 || label.right.lengthCompare(1) != 0) {
          throw new IllegalArgumentException(
            s"native UTF-16 label is not canonical: $label")
        }

        val lower = label.left.head match {
          case Const(value) => value
          case _ =>
            throw new IllegalArgumentException(
              s"native UTF-16 lower bound is not constant: $label")
        }
        val upper = label.right.head match {
          case Const(value) => value
          case _ =>
            throw new IllegalArgumentException(
              s"native UTF-16 upper bound is not constant: $label")
        }
        if (lower < Utf16IntervalAlgebra.MinValue || upper > Utf16IntervalAlgebra.MaxValue || lower > upper) {
          throw new IllegalArgumentException(
            s"native UTF-16 label is outside the bounded alphabet: $label")
        }

        val targetIndex =
          stateIndex.getOrElse(
            target,
            throw new IllegalArgumentException(
              s"transition target s${target.id} is not an automaton state"))

        // target index in the high 32 bits, then 16-bit lower and upper bounds
        packed(edge) =
          (targetIndex.toLong << 32) |
            (lower.toLong << 16) |
            (upper.toLong & 0xFFFFL)
        edge += 1
      }
      packedOutgoing(inputState) = packed
      inputState += 1
    }

    val subsetStates = mutable.HashMap.empty[Utf16Subset, AutomatonState]
    val work = mutable.ArrayDeque.empty[Utf16Subset]
    val acceptingStates = mutable.ArrayBuffer.empty[AutomatonState]

    def isAccepting(subset: Utf16Subset): Boolean = {
      val iterator = subset.iterator
      var found = false
      while (iterator.hasNext && !found) {
        val index = iterator.next()
        found = acceptingInput(index)
      }
      // Acts as XOR: flipping inverts acceptance for every subset, the empty one included.
      found != flipAcceptance
    }

    def getOrCreate(subset: Utf16Subset): AutomatonState =
      // A subset is enqueued only when its state is first created, so each one is expanded once.
      subsetStates.getOrElseUpdate(subset, {
        val state = builder.newState
        work.append(subset)
        if (isAccepting(subset)) acceptingStates += state
        state
      })

    val startSubset =
      BitSet(stateIndex(aut.initialState))
    builder.setInitialState(getOrCreate(startSubset))

    val activeTargets =
      new mutable.BitSet(stateCount)
    val activeCounts =
      new Array[Int](stateCount)
    val algebra =
      Utf16IntervalAlgebra.default

    while (work.nonEmpty) {
      val subset =
        work.removeHead()
      val from =
        subsetStates(subset)

      var outgoingCount = 0
      val membersForCount = subset.iterator
      while (membersForCount.hasNext) {
        outgoingCount += packedOutgoing(membersForCount.next()).length
      }

      // A subset with no outgoing edges, including the empty one, sends the whole alphabet to the
      // empty subset.
      if (outgoingCount == 0) {
        builder.addTransition(
          from,
          algebra.top,
          getOrCreate(BitSet.empty))
      } else {
        // each edge yields an opening event at `lower` and a closing event at `upper + 1`
        val events =
          new Array[Long](outgoingCount * 2)
        var eventIndex = 0
        val members = subset.iterator
        while (members.hasNext) {
          val edges =
            packedOutgoing(members.next())
          var edge = 0
          while (edge < edges.length) {
            val packed = edges(edge)
            val target =
              (packed >>> 32).toInt
            val lower =
              ((packed >>> 16) & 0xFFFFL).toInt
            val upper =
              (packed & 0xFFFFL).toInt
            val encodedTarget =
              // Adding one keeps index 0 signed, so the sign of the low word tells an opening (+)
              // from a closing (-) event.
              target + 1
            events(eventIndex) =
              (lower.toLong << 32) |
                (encodedTarget.toLong & 0xFFFFFFFFL)
            events(eventIndex + 1) =
              ((upper + 1).toLong << 32) |
                ((-encodedTarget).toLong & 0xFFFFFFFFL)
            eventIndex += 2
            edge += 1
          }
        }
        // Sorting orders events by position. At equal positions, openings come before closings,
        // because the low word is masked to be non-negative and negative encoded targets set its
        // top bit. This keeps a count from briefly going below zero when one edge ends where
        // another edge to the same state begins.
        java.util.Arrays.sort(events)

        var hasPending = false
        var pendingLower = 0
        var pendingUpper = -1
        var pendingTarget = BitSet.empty
        // Starting at MinValue sends code units below the first event to the empty subset, which
        // keeps the result complete.
        var cursor = Utf16IntervalAlgebra.MinValue

        def flushPending(): Unit = {
          if (hasPending) {
            builder.addTransition(
              from,
              algebra.range(pendingLower, pendingUpper),
              getOrCreate(pendingTarget))
          }
        }

        def appendBlock(lower: Int, upper: Int): Unit = {
          if (lower <= upper) {
            val target =
              // Uncovered code units go to the empty subset. That subset has no members, so it
              // later gets a single top self-loop and acts as the sink.
              if (activeTargets.isEmpty) BitSet.empty
              else activeTargets.toImmutable
            // Adjacent blocks with the same target subset are merged, so one transition is emitted
            // per maximal run.
            if (hasPending &&
              target == pendingTarget &&
              lower == pendingUpper + 1) {
              pendingUpper = upper
            } else {
              flushPending()
              hasPending = true
              pendingLower = lower
              pendingUpper = upper
              pendingTarget = target
            }
          }
        }

        eventIndex = 0
        while (eventIndex < events.length) {
          val position =
            (events(eventIndex) >>> 32).toInt
          // The block [cursor, position - 1] uses the active set from before this position's
          // events are applied.
          appendBlock(cursor, position - 1)

          while (eventIndex < events.length &&
            (events(eventIndex) >>> 32).toInt == position) {
            val operation =
              events(eventIndex).toInt
            if (operation > 0) {
              val target = operation - 1
              activeCounts(target) += 1
              activeTargets += target
            } else {
              val target = -operation - 1
              activeCounts(target) -= 1
              if (activeCounts(target) == 0) {
                activeTargets -= target
              } else if (activeCounts(target) < 0) {
                throw new IllegalStateException(
                  s"unbalanced UTF-16 endpoint events for state $target")
              }
            }
            eventIndex += 1
          }
          cursor = position
        }

        appendBlock(cursor, Utf16IntervalAlgebra.MaxValue)
        flushPending()
        // Every opening has a matching closing, so the counts return to zero. activeCounts and
        // activeTargets are shared across subsets and must start empty for each one.
        if (activeTargets.nonEmpty) {
          throw new IllegalStateException(
            "UTF-16 endpoint sweep left active transitions after 65535")
        }
      }
    }

    builder.setAccepting(acceptingStates.toSeq)
    builder.resultNormalized
  }

  /**
   * Symbolic determinization of an e‑free OctoPA* automaton.
   *
   * @param aut          input automaton (ε‑free)
   * @param builder      output builder
   * @param flipAcceptance if true, accepting ↔ non‑accepting for every result state, including the sink
   * @param ba           Boolean algebra over labels with minterms, overlap and emptiness checks
   */
  def determinizeSymbolic(
                           aut: OctoPA[Label, Character, ParamValue],
                           builder: OctoPABuilder[Label, Character, ParamValue],
                           flipAcceptance: Boolean = false
                         )(using ba: BooleanGuardCapability[Label, Character, ParamValue]): OctoPA[Label, Character, ParamValue] = {

    require(aut.epsilonTransitions.isEmpty, "determinizeSymbolic requires an epsilon-free automaton")

    val finals = aut.finalStates.toSet

    // Map NFA subsets ⇄ DFA states
    val subset2state = mutable.LinkedHashMap.empty[Set[AutomatonState], AutomatonState]
    val work = mutable.Queue.empty[Set[AutomatonState]]
    val acceptingStates = mutable.ArrayBuffer.empty[AutomatonState]

    def getOrCreate(S: Set[AutomatonState]): AutomatonState = {
      // The empty subset never gets a subset state; callers route it to sink() instead.
      require(S.nonEmpty, "the empty subset is represented by the sink")
      subset2state.getOrElseUpdate(S, {
        val q = builder.newState
        work.enqueue(S)
        val isAcc = S.exists(finals.contains)
        // flip = true → accept iff NOT original-accepting
        if (isAcc != flipAcceptance) acceptingStates += q
        q
      })
    }

    // Lazily created sink for the empty subset (uncovered symbols)
    var sinkState: Option[AutomatonState] = None
    def sink(): AutomatonState = sinkState match {
      case Some(q) => q
      case None =>
        val q = builder.newState
        // The sink is created at most once, and its top self-loop keeps it closed under every
        // symbol.
        builder.addTransition(q, ba.top, q) // self-loop to keep completeness
        // The sink contains no original state, so it is accepting only when flipped.
        if (flipAcceptance) acceptingStates += q // accept iff NOT original-accept; sink is non-accept in original
        sinkState = Some(q)
        q
    }

    // Init
    val S0 = Set(aut.initialState)
    val q0 = getOrCreate(S0)
    builder.setInitialState(q0)

    while (work.nonEmpty) {
      val S = work.dequeue()
      val q = subset2state(S)
      // Outgoing transitions of the subset
      val outs: Seq[(AutomatonState, Label, AutomatonState)] =
        S.toSeq.flatMap(s => aut.transitionsFrom(s))
      // Unsatisfiable labels are dropped before minterms are computed, and duplicates are removed.
      val labels: Seq[Label] = outs.map(_._2).distinct.filterNot(ba.isEmpty)

      labels match {
        case labels if labels.isEmpty =>
          // no outgoing: everything goes to sink
          builder.addTransition(q, ba.top, sink())

        case labels =>
          // the automatically constructed local minterms
          val locals: Seq[Label] =
            ba.minterms(labels).distinct.filterNot(ba.isEmpty)

          if (locals.isEmpty) {
            // (Degenerate) No live symbols: add sink
            builder.addTransition(q, ba.top, sink())
          } else {
            // For each local symbolic letter, compute union of targets and connect.
            locals.foreach { mu =>
              // Each minterm lies entirely inside or outside every source label, so overlap means
              // the label covers it.
              val target: Set[AutomatonState] =
                outs.iterator
                  .collect { case (_, lbl, tgt) if ba.overlaps(lbl, mu) => tgt }
                  .toSet

              // An empty target set goes to the sink rather than through getOrCreate, which would
              // reject it.
              if (target.nonEmpty) {
                val to = getOrCreate(target)
                builder.addTransition(q, mu, to)
              } else {
                // No source transition overlaps mu
                builder.addTransition(q, mu, sink())
              }
            }
          }
      }
    }
    // distinct guards against listing a state twice.
    builder.setAccepting(acceptingStates.toSeq.distinct)
    builder.result
  }

  /** NFA (non-symbolic) subset construction.
   * Labels are single Char16 symbols compared by equality.
   * Requires `aut` to have no epsilon-transitions.
   */
  def determinizeNFA(
                      aut: OctoPA[Char16, Char16, Unit],
                      builder: OctoPABuilder[Char16, Char16, Unit]
                    ): OctoPA[Char16, Char16, Unit] = {

    require(aut.epsilonTransitions.isEmpty, "determinizeNFA requires an epsilon-free automaton")

    val finals = aut.finalStates.toSet
    val subset2state = mutable.Map.empty[Set[AutomatonState], AutomatonState]
    def getOrCreate(sub: Set[AutomatonState]): AutomatonState =
      subset2state.getOrElseUpdate(sub, builder.newState)

    // Initial subset and state
    val startSet = Set(aut.initialState)
    val q0 = getOrCreate(startSet)
    builder.setInitialState(q0)

    // seen holds every subset that has ever been enqueued, so no subset is processed twice.
    var work = scala.collection.mutable.Queue(startSet)
    val seen = scala.collection.mutable.Set(startSet)
    val acceptingStates = scala.collection.mutable.Set[AutomatonState]()
    if (startSet.exists(finals.contains)) acceptingStates += q0

    while (work.nonEmpty) {
      val S = work.dequeue()
      val from = subset2state(S)

      // Gather all matching transitions from the subset.
      // For every input symbol, collect the union of targets.
      val outs = S.iterator.flatMap(s => aut.transitionsFrom(s)).toVector
      // Without a sink, symbols missing from a subset get no transition, so the result is
      // deterministic but may be partial.
      val syms = outs.iterator.map(_._2).toSet
      for (a <- syms) {
        val target: Set[AutomatonState] =
          outs.iterator.collect { case (_, lbl, q) if a == lbl => q }.toSet
        if (target.nonEmpty) {
          val T = target.toSet
          val to = getOrCreate(T)
          builder.addTransition(from, a, to)
          // Acceptance is recorded only when a subset is first reached. The start subset is
          // handled separately above.
          if (!seen.contains(T)) {
            seen += T
            work.enqueue(T)
            if (T.exists(finals.contains)) acceptingStates += to
          }
        }
      }
    }

    builder.setAccepting(acceptingStates.toSeq)
    builder.result
  }
}
