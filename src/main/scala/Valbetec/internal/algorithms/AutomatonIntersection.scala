/*
 * Builds the synchronized product of two epsilon-free automata by exploring, from the pair of
 * initial states, only the state pairs that can be reached. A product transition exists for each
 * pair of outgoing transitions whose guards meet in a non-empty guard, and a pair accepts only if
 * both of its components accept. The builder gets the initial state first, then transitions as
 * pairs are found, and the accepting states last. The two public product methods differ only in
 * how the builder seals the result. directProduct renames aut2's parameters before intersecting
 * and reduces the product afterwards.
 */
package Valbetec.internal.algorithms

import Valbetec.internal.automata.*
import Valbetec.model.*
import Valbetec.spi.*

import scala.collection.mutable
//Computes synchronized products of automata
private[Valbetec] final class AutomatonIntersection[Label, Character, ParamValue](using lattice: GuardTheory[Label, Character, ParamValue] ) {

  //Checks all transition combinations on demand and only constructs reachable pair states.
  private def populateSynchronizedProduct(
      aut1: OctoPA[Label, Character, ParamValue],
      aut2: OctoPA[Label, Character, ParamValue],
      builder: OctoPABuilder[Label, Character, ParamValue],
  ): Unit = {
    // Throws IllegalArgumentException otherwise, since the loop below pairs only labelled
    // transitions and would silently ignore epsilon moves.
    require(
      aut1.epsilonTransitions.isEmpty && aut2.epsilonTransitions.isEmpty,
      "synchronizedProduct requires epsilon-free automata",
    )

    val finals1 = aut1.finalStates.toSet
    val finals2 = aut2.finalStates.toSet
    // Maps a pair key to an index shared by leftStates, rightStates and productStates; the three
    // buffers grow together, so index i always describes one pair.
    val pairIndexes = mutable.LongMap.empty[Int]
    val leftStates = mutable.ArrayBuffer.empty[AutomatonState]
    val rightStates = mutable.ArrayBuffer.empty[AutomatonState]
    val productStates = mutable.ArrayBuffer.empty[AutomatonState]
    val work = mutable.ArrayDeque.empty[Int]
    val accepting = mutable.ArrayBuffer.empty[AutomatonState]

    // Returns the existing product state for a pair or creates it, so each pair is created and
    // queued exactly once and exploration ends once no new pair appears.
    def stateFor(left: AutomatonState, right: AutomatonState): AutomatonState =
      pairIndexes.get(StatePairKey(left.id, right.id)) match
        case Some(index) => productStates(index)
        case None =>
          val index = productStates.length
          val state = builder.newState
          pairIndexes.update(StatePairKey(left.id, right.id), index)
          leftStates += left
          rightStates += right
          productStates += state
          work.append(index)
          if finals1.contains(left) && finals2.contains(right) then accepting += state
          state

    builder.setInitialState(stateFor(aut1.initialState, aut2.initialState))

    // Explores breadth-first, since removeHead takes the oldest queued index.
    while work.nonEmpty do
      val index = work.removeHead()
      val from = productStates(index)
      val outgoing1 = aut1.transitionsFrom(leftStates(index))
      val outgoing2 = aut2.transitionsFrom(rightStates(index))
      var i = 0
      while i < outgoing1.length do
        val (_, label1, nextLeft) = outgoing1(i)
        var j = 0
        while j < outgoing2.length do
          val (_, label2, nextRight) = outgoing2(j)
          // With 3 outgoing transitions on the left and 2 on the right, all 6 meets are tried; an
          // absent or empty meet adds no transition and creates no target pair.
          lattice.meet(label1, label2) match
            case Some(guard) if !lattice.isEmpty(guard) =>
              val to = stateFor(nextLeft, nextRight)
              builder.addTransition(from, guard, to)
            case _ => ()
          j += 1
        i += 1

    builder.setAccepting(accepting.toSeq)
  }

  //Intersects two automata without any simplification except dropping guards whose meet is absent or empty.
  def synchronizedProduct(
      aut1: OctoPA[Label, Character, ParamValue],
      aut2: OctoPA[Label, Character, ParamValue],
      builder: OctoPABuilder[Label, Character, ParamValue],
  ): OctoPA[Label, Character, ParamValue] = {
    populateSynchronizedProduct(aut1, aut2, builder)
    builder.result
  }

  //Intersects two automata and normalizes the result before sealing it.
  def synchronizedNormalizedProduct(
      aut1: OctoPA[Label, Character, ParamValue],
      aut2: OctoPA[Label, Character, ParamValue],
      builder: OctoPABuilder[Label, Character, ParamValue],
  ): OctoPA[Label, Character, ParamValue] = {
    populateSynchronizedProduct(aut1, aut2, builder)
    builder.resultNormalized
  }

  //Renames the parameters of aut2, intersects the two automata and reduces the product
  def directProduct(aut1: OctoPA[Label, Character, ParamValue],
                    aut2: OctoPA[Label, Character, ParamValue],
                    builder: OctoPABuilder[Label, Character, ParamValue],
                    builderFactory: () => OctoPABuilder[Label, Character, ParamValue],
                    semanticReachability: SemanticReachabilityStrategy[Label, Character, ParamValue],
                   )(using ub: GuardTheory[Label, Character, ParamValue] & FreshParameterCapability[Label]): OctoPA[Label, Character, ParamValue] = {
    // Renaming uses a fresh builder from the factory, so the given builder stays free for the
    // product.
    val renamedAut2 =
      Utils.renameParameters(aut1, aut2, builderFactory())(using ub)
    
    val intersected = synchronizedProduct(aut1, renamedAut2, builder)
    
    val reduction = new Reduction[Label, Character, ParamValue]
    reduction.reduce(intersected, builderFactory, semanticReachability)
  }

}
