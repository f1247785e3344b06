/*
 * Minimizes a parameter-free symbolic automaton by language equivalence. It removes epsilon moves
 * and prunes the automaton, then determinizes it unless it is already deterministic, and splits
 * the alphabet into atoms so that each state gets one target index per atom. Blocks start as a
 * rejecting/accepting split and are refined by the blocks their per-atom targets fall into, until
 * no block splits. One state is built per block, and atoms that lead to the same block are joined
 * into shared labels.
 */
package Valbetec.internal.algorithms

import scala.collection.mutable

import Valbetec.model.{AutomatonState, OctoPA}
import Valbetec.internal.automata.{AutomatonNormalization, OctoPABuilder}
import Valbetec.internal.theories.BooleanAlgebra

/** Minimizes parameter-free symbolic automata by language equivalence. */
private[Valbetec] final class Minimization[Label, Character](using
    ba: BooleanAlgebra[Label, Character],
) {
  def minimize(
      aut: OctoPA[Label, Character, Unit],
      builderFactory: () => OctoPABuilder[Label, Character, Unit],
  ): OctoPA[Label, Character, Unit] = {
    val epsilonFree = AutomatonNormalization.eliminateEpsilon(aut, builderFactory())
    val pruned = Pruning[Label, Character, Unit]().prune(epsilonFree, builderFactory)
    val alreadyDeterministic = pruned.isDeterministic
    // Only an automaton that was already deterministic gets an implicit sink. A determinized
    // result must cover every atom at every state, or indexDfa throws.
    val dfa = if (alreadyDeterministic) pruned else
      Determinization[Label, Character, Unit]().determinizeSymbolic(pruned, builderFactory())

    val atoms = completeAlphabetPartition(dfa)
    val originalStates = dfa.states.toVector.sortBy(_.id)
    val implicitSink = Option.when(alreadyDeterministic)(freshSyntheticState(originalStates))
    val states = originalStates ++ implicitSink
    val finals = dfa.finalStates.toSet
    // The sink is appended after the original states, so its index is originalStates.size, and
    // every missing atom is routed there.
    val indexed = indexDfa(
      dfa,
      states,
      finals,
      atoms,
      implicitSink.map(_ => originalStates.size),
    )

    var partitions = initialPartitions(indexed.accepting)
    var changed = true
    while (changed) {
      changed = false
      // Signatures for this round use the block numbers from the previous round, so a split made
      // now only affects other blocks in the next round.
      val blockOf = blockIndex(partitions, states.size)
      val refined = Vector.newBuilder[Array[Int]]
      for (block <- partitions) {
        // Insertion order keeps the block numbering reproducible from one run to the next.
        val groups = mutable.LinkedHashMap.empty[TargetSignature, mutable.ArrayBuffer[Int]]
        for (state <- block) {
          val signature = TargetSignature(state, indexed.targets, blockOf)
          groups.getOrElseUpdate(signature, mutable.ArrayBuffer.empty).append(state)
        }
        groups.values.foreach(group => refined += group.toArray)
        // Every split adds a block, so the loop stops after at most states.size rounds.
        changed ||= groups.size > 1
      }
      partitions = refined.result()
    }

    val finalBlockOf = blockIndex(partitions, indexed.states.size)
    // States equivalent to the sink fall into its block, which the quotient drops.
    val deadBlock = implicitSink.map(sink => finalBlockOf(indexed.stateIndex(sink)))
    buildQuotient(dfa, indexed, partitions, finalBlockOf, deadBlock, atoms, builderFactory)
  }

  /**
   * Atoms are the nonempty, distinct minterms of all nonempty transition labels. If there are
   * none, top is the only atom, so each row has at least one column.
   */
  private def completeAlphabetPartition(
      dfa: OctoPA[Label, Character, Unit],
  ): Vector[Label] = {
    val labels = dfa.transitions.iterator.map(_._2).filterNot(ba.isEmpty).toSeq.distinct
    val partition = if (labels.isEmpty) Seq(ba.top) else ba.minterms(labels)
    val atoms = partition.iterator.filterNot(ba.isEmpty).toVector.distinct
    if (atoms.nonEmpty) atoms else Vector(ba.top)
  }

  /**
   * Returns the lowest unused id counting up from Int.MinValue; for ids {0, 1, 2} that is
   * Int.MinValue itself.
   */
  private def freshSyntheticState(states: Vector[AutomatonState]): AutomatonState = {
    val usedIds = states.iterator.map(_.id).toSet
    var candidate = Int.MinValue
    while (usedIds.contains(candidate)) {
      if (candidate == Int.MaxValue)
        throw new IllegalStateException(
          "automaton exhausts the state-id space required for an implicit sink",
        )
      candidate += 1
    }
    AutomatonState(candidate)
  }

  /**
   * Rejecting states come first, and an empty group is dropped, so an all-accepting automaton
   * starts as a single block.
   */
  private def initialPartitions(accepting: Array[Boolean]): Vector[Array[Int]] = {
    val rejectingStates = mutable.ArrayBuffer.empty[Int]
    val acceptingStates = mutable.ArrayBuffer.empty[Int]
    for (state <- accepting.indices) {
      if (accepting(state)) acceptingStates += state else rejectingStates += state
    }
    Vector(rejectingStates, acceptingStates).filter(_.nonEmpty).map(_.toArray)
  }

  private def blockIndex(partitions: Vector[Array[Int]], stateCount: Int): Array[Int] = {
    val result = new Array[Int](stateCount)
    for (block <- partitions.indices) {
      val members = partitions(block)
      var member = 0
      while (member < members.length) {
        result(members(member)) = block
        member += 1
      }
    }
    result
  }

  /**
   * A row starts as all -1. Each transition writes its target into every atom its label overlaps,
   * and two different targets on one atom throw. For example, a label overlapping atoms 0 and 2
   * toward index 3 gives [3, -1, 3]; atom 1 then goes to the sink or throws.
   */
  private def indexDfa(
      dfa: OctoPA[Label, Character, Unit],
      states: Vector[AutomatonState],
      finals: Set[AutomatonState],
      atoms: Vector[Label],
      missingTarget: Option[Int],
  ): IndexedDfa = {
    val stateIndex = states.iterator.zipWithIndex.toMap
    val targets = Array.ofDim[Int](states.size, atoms.size)
    val accepting = new Array[Boolean](states.size)
    for (state <- states.indices) {
      val originalState = states(state)
      accepting(state) = finals.contains(originalState)
      val row = targets(state)
      java.util.Arrays.fill(row, -1)
      for ((_, label, target) <- dfa.transitionsFrom(originalState)) {
        val targetIndex = stateIndex.getOrElse(
          target,
          throw new IllegalArgumentException(
            s"transition target s${target.id} is not a DFA state",
          ),
        )
        for (atom <- atoms.indices if ba.overlaps(label, atoms(atom))) {
          val previous = row(atom)
          if (previous != -1 && previous != targetIndex) {
            throw new IllegalArgumentException(
              s"expected a deterministic DFA at state s${originalState.id} for atom " +
                s"${atoms(atom)}, but found targets s${states(previous).id} and s${target.id}",
            )
          }
          row(atom) = targetIndex
        }
      }
      for (atom <- atoms.indices) {
        if (row(atom) == -1) {
          missingTarget match {
            case Some(sink) =>
              row(atom) = sink
            case None =>
              throw new IllegalArgumentException(
                s"expected a complete DFA at state s${originalState.id} for atom " +
                  s"${atoms(atom)}, but found no target",
              )
          }
        }
      }
    }
    IndexedDfa(states, stateIndex, targets, accepting)
  }

  private def buildQuotient(
      dfa: OctoPA[Label, Character, Unit],
      indexed: IndexedDfa,
      partitions: Vector[Array[Int]],
      finalBlockOf: Array[Int],
      deadBlock: Option[Int],
      atoms: Vector[Label],
      builderFactory: () => OctoPABuilder[Label, Character, Unit],
  ): OctoPA[Label, Character, Unit] = {
    // An initial state equivalent to the sink means the language is empty, so the result is a lone
    // non-accepting state.
    val initialBlock = finalBlockOf(indexed.stateIndex(dfa.initialState))
    if (deadBlock.contains(initialBlock)) {
      val emptyBuilder = builderFactory()
      val initial = emptyBuilder.newState
      emptyBuilder.setInitialState(initial)
      return emptyBuilder.resultNormalized
    }

    val builder = builderFactory()
    val blockStates = mutable.LinkedHashMap.empty[Int, AutomatonState]
    blockStates(initialBlock) = builder.newState
    for (block <- partitions.indices if block != initialBlock && !deadBlock.contains(block))
      blockStates(block) = builder.newState

    builder.setInitialState(blockStates(initialBlock))
    for (block <- partitions.indices if !deadBlock.contains(block)) {
      // All members of a block share a signature, so the smallest index serves as a fixed choice
      // of representative.
      val representative = partitions(block).min
      val from = blockStates(block)
      if (indexed.accepting(representative))
        builder.setAccepting(List(from))

      val atomsByTarget = mutable.LinkedHashMap.empty[Int, mutable.ArrayBuffer[Label]]
      for (atom <- atoms.indices) {
        val target = indexed.targets(representative)(atom)
        val targetBlock = finalBlockOf(target)
        // Edges into the sink block are omitted, which leaves the quotient partial.
        if (!deadBlock.contains(targetBlock))
          atomsByTarget.getOrElseUpdate(
            targetBlock,
            mutable.ArrayBuffer.empty,
          ).append(atoms(atom))
      }

      for ((targetBlock, targetAtoms) <- atomsByTarget) {
        // Each nonempty label that the join of a block's atoms yields becomes its own edge to that
        // block.
        ba.join(targetAtoms.toSeq*).iterator
          .filterNot(ba.isEmpty)
          .foreach(label => builder.addTransition(from, label, blockStates(targetBlock)))
      }
    }
    builder.resultNormalized
  }

  private final case class IndexedDfa(
      states: Vector[AutomatonState],
      stateIndex: Map[AutomatonState, Int],
      targets: Array[Array[Int]],
      accepting: Array[Boolean],
  )

  /**
   * Compares states by the blocks of their targets rather than by the target indices, with
   * hashCode folding the same block numbers. Two signatures are only comparable while they share
   * the same round's blockOf.
   */
  private final class TargetSignature(
      private val state: Int,
      private val targets: Array[Array[Int]],
      private val blockOf: Array[Int],
  ) {
    override def equals(other: Any): Boolean = other match {
      case that: TargetSignature =>
        val left = targets(state)
        val right = that.targets(that.state)
        // All rows have atoms.size entries, so the length check only matters for a foreign
        // signature.
        left.length == right.length && left.indices.forall { index =>
          blockOf(left(index)) == that.blockOf(right(index))
        }
      case _ => false
    }

    override def hashCode(): Int = {
      val row = targets(state)
      var result = 1
      for (target <- row)
        result = 31 * result + blockOf(target)
      result
    }
  }
}
