/*
 * Rebuilds an epsilon-free, symbolically deterministic automaton into a fresh builder so that
 * every state's outgoing transitions cover the whole alphabet, and can also swap accepting and
 * non-accepting states. Both entry points share one rebuild. Each source state is mirrored lazily
 * to a new builder state. Each state's outgoing labels are split into minterms, and any minterm
 * that no transition covers is sent to a single sink that loops on top. In flip mode that sink
 * accepts, which turns completion into a complement.
 */
package Valbetec.internal.algorithms

import Valbetec.spi.BooleanGuardCapability
import Valbetec.model.{AutomatonState, OctoPA}
import Valbetec.internal.automata.OctoPABuilder

/** Completion and complementation of symbolic DFAs.
  *
  * This class provides:
  *   - [[completeDFA]]: total completion of a symbolic DFA by adding a sink state.
  *   - [[complementSFA]]: complementation of a symbolic DFA by completing it and flipping acceptance.
  */
final private[Valbetec] class Complementation[Label, Character, Param](using
                                                                      ba: BooleanGuardCapability[Label, Character, Param]
                                                                     ) {
  private[algorithms] def completeDFA(
                                     aut: OctoPA[Label, Character, Param],
                                     builder: OctoPABuilder[Label, Character, Param],
                                   ): OctoPA[Label, Character, Param] = {
    rebuildCompletedDFA(aut, builder, flipAcceptance = false)
  }
  private def rebuildCompletedDFA(
                                   aut: OctoPA[Label, Character, Param],
                                   builder: OctoPABuilder[Label, Character, Param],
                                   flipAcceptance: Boolean,
                                 ): OctoPA[Label, Character, Param] = {
    import scala.collection.mutable
    require(aut.epsilonTransitions.isEmpty, "completeDFA requires an epsilon-free automaton")
    require(aut.isDeterministic, "completeDFA requires a symbolically deterministic automaton (DFA).")

    val F = aut.finalStates.toSet
    val Q = aut.states.toSet

    val sMap = mutable.Map.empty[AutomatonState, AutomatonState]
    // Each source state is mirrored exactly once, so repeated lookups return the same new state
    // and transitions and acceptance refer to the same identities.
    def mapS(s: AutomatonState): AutomatonState = sMap.getOrElseUpdate(s, builder.newState)

    var sinkOpt: Option[AutomatonState] = None
    // The sink is created lazily and at most once, only when some minterm has no target, so an
    // automaton that is already complete gets no extra state.
    def sink(): AutomatonState = sinkOpt match {
      case Some(s) => s
      case None =>
        val s = builder.newState
        builder.addTransition(s, ba.top, s) // self loop on TOP
        // In complement mode the sink must accept, because words that left the original automaton
        // were rejected there.
        if (flipAcceptance) builder.setAccepting(Seq(s))
        sinkOpt = Some(s)
        s
    }

    builder.setInitialState(mapS(aut.initialState))

    val accNew =
      // A state accepts exactly when its membership in F differs from flipAcceptance. Without
      // flipping, the final states stay final; with flipping, the non-final states become
      // accepting.
      Q.collect { case s if F.contains(s) != flipAcceptance => mapS(s) }
    builder.setAccepting(accNew.toSeq)

    for (s <- Q) {
      val ns       = mapS(s)
      val outTrans = aut.transitionsFrom(s)
      val outLabels0 = outTrans.map(_._2).distinct.filterNot(ba.isEmpty)

      val minterms: Seq[Label] =
        // A state with no non-empty outgoing label gets the single minterm top, so all of its
        // input goes to the sink.
        if (outLabels0.isEmpty) Seq(ba.top)
        else {
          val mus = ba.minterms(outLabels0)
          if (mus.isEmpty) Seq(ba.top) else mus
        }

      for (mu <- minterms) {
        // Collects the mirrored target of every transition whose label overlaps mu non-emptily.
        // Duplicates are removed so that two transitions into the same state do not count as a
        // conflict.
        val targets = outTrans.flatMap { case (_, lbl, q) =>
          ba.meet(mu, lbl).filter(x => !ba.isEmpty(x)).map(_ => mapS(q))
        }.distinct

        targets match {
          case Seq()      =>
            builder.addTransition(ns, mu, sink())
          case Seq(qDest) =>
            builder.addTransition(ns, mu, qDest)
          // Two or more distinct targets for one minterm mean the automaton is not deterministic.
          // The message records, for each outgoing transition, whether it overlaps mu.
          case many          =>
            val dbg = outTrans.map { case (_, lbl, q) =>
              val ov = ba.meet(mu, lbl).exists(x => !ba.isEmpty(x))
              s"[lbl=$lbl -> q=${q.id}, overlapsMu=$ov]"
            }.mkString(" ")
            throw new IllegalArgumentException(
              s"completeDFA: nondeterministic choice from state s${s.id} for minterm mu=$mu; targets=${many.map(_.id)}; out=$dbg"
            )
        }
      }
    }

    builder.result
  }

  /**
   * Repeats the input checks of the shared rebuild so that a failure reports complementSFA's own
   * message.
   */
  def complementSFA(
                     dfa: OctoPA[Label, Character, Param],
                     builder: OctoPABuilder[Label, Character, Param],
                   ): OctoPA[Label, Character, Param] = {
    require(dfa.epsilonTransitions.isEmpty, "complementSFA requires an epsilon-free DFA")
    require(dfa.isDeterministic, "Input automaton is not symbolically deterministic (DFA required).")
    rebuildCompletedDFA(dfa, builder, flipAcceptance = true)
  }
}
