/*
 * Computes the complement of a parametric automaton over intervals by searching for a candidate
 * and verifying it, rather than by direct construction. The input is determinized and completed,
 * and its parameters are renamed to consecutive names starting at 1 when needed. Skolem automaton
 * specs are then drawn lazily, and each is multiplied with that DFA, accepting where the DFA
 * rejects and the Skolem automaton accepts. The first product, optionally reduced, that passes
 * verification gets its original parameter names back and is returned; otherwise an exception
 * reports how many attempts were made.
 */
package Valbetec.internal.algorithms

import Valbetec.internal.automata.OctoPABuilder
import Valbetec.model.{Assignment, Interval, OctoPA}
import Valbetec.spi.{AutomatonTheory, BooleanGuardCapability, FreshParameterCapability, NamedVariable}

final private[Valbetec] class IntervalComplementation(intervalAlgebra: BooleanGuardCapability[Interval, Int, Assignment[Int]])(using
                                                                                            intervalTheory: AutomatonTheory[Interval, Int, Assignment[Int]] &
                                                                                              FreshParameterCapability[Interval]) {

  /**
   * The completion step uses the explicitly passed intervalAlgebra, not the given theory.
   */
  private val complementation  = new Complementation[Interval, Int, Assignment[Int]](using intervalAlgebra)

  def complementPA(
                    aut: OctoPA[Interval, Int, Assignment[Int]],
                    builderFactory: () => OctoPABuilder[Interval, Int, Assignment[Int]],
                    maxTries: Int = 10000,
                    doReduce: Boolean = true
                  ): OctoPA[Interval, Int, Assignment[Int]] = {
    val det = new Determinization[Interval, Int, Assignment[Int]]
    val detAut0 = det.determinizeSymbolic(aut, builderFactory())(using intervalAlgebra)
    val detAut = complementation.completeDFA(detAut0, builderFactory())

    // Sorting by id fixes the order of the renaming: with two parameters, the lower-id one becomes
    // NamedVariable(1) and the other NamedVariable(2). When every parameter already has its target
    // name, no rebuild is made.
    val parameters = detAut.parameters.toSeq.sortBy(_.id)
    val normalizedNames =
      parameters.zipWithIndex.map { case (parameter, index) => parameter -> NamedVariable(index + 1) }.toMap
    val needsRenaming = normalizedNames.exists { case (from, to) => from != to }
    val detAutNormalized =
      if !needsRenaming then detAut
      else renameParametersInterval(detAut, normalizedNames, builderFactory())

    // Specs are pulled one at a time, so only as many are built as are tried.
    val it = SkolemAutomataFactory.enumerateLazy(1).iterator

    var tries = 0
    var lastSpecName = "<none>"
    // The loop stops at the first verified candidate, when the specs run out, or after maxTries
    // specs. With maxTries 0 nothing is tried and the exception reports 0 attempts.
    while (it.hasNext && tries < maxTries) {
      val spec = it.next()
      tries += 1
      lastSpecName = spec.name

      val builderC = builderFactory()
      val skolemAut = SkolemAutomataFactory.build(spec)
      val stateMap = Utils.createStateMapping(detAutNormalized, skolemAut, builderC)
      builderC.setInitialState(stateMap((detAutNormalized.initialState, skolemAut.initialState)))

      Utils.addTransitions(detAutNormalized, skolemAut, stateMap, builderC)
      // A product state accepts only when the completed DFA rejects and the Skolem automaton
      // accepts.
      Utils.setFinalStatesBy(detAutNormalized, skolemAut, stateMap, builderC)((accL, accR) => !accL && accR)

      val product0 = builderC.result
      val candidate =
        if !doReduce then product0
        else
          val reduction = new Reduction[Interval, Int, Assignment[Int]]
          reduction.reduce(product0, builderFactory, SemanticReachabilityStrategy.parametric(intervalTheory))

      val ok =
        Utils.verify_skolem_automaton(
          detAutNormalized,
          candidate,
        )
      if ok then
        val restored =
          if !needsRenaming then candidate
          else
            // Inverts the normalization. A candidate parameter that did not come from the
            // normalization keeps its name unless that name is already used, in which case a fresh
            // variable avoiding every used name is chosen. Adding each chosen name to used keeps
            // all restored names distinct.
            val originalNames = normalizedNames.map { case (from, to) => to -> from }
            var used = parameters.toSet
            val restoredNames =
              candidate.parameters.toSeq.sortBy(_.id).map { parameter =>
                val restoredName =
                  originalNames.getOrElse(
                    parameter,
                    if !used.contains(parameter) then parameter else intervalTheory.freshVariable(used)
                  )
                used += restoredName
                parameter -> restoredName
              }.toMap
            renameParametersInterval(candidate, restoredNames, builderFactory())
        return restored
    }

    throw new IllegalStateException(
      s"No verified complement found after $tries attempts; last candidate=$lastSpecName"
    )
  }

  private def renameParametersInterval(
                                        aut: OctoPA[Interval, Int, Assignment[Int]],
                                        mapping: Map[NamedVariable, NamedVariable],
                                        builder: OctoPABuilder[Interval, Int, Assignment[Int]],
                                      ): OctoPA[Interval, Int, Assignment[Int]] = {
    // Copies states and transitions one-to-one into the builder, changing only the variables
    // inside the labels.
    val stateMirror = aut.states.map(state => state -> builder.newState).toMap

    builder.setInitialState(stateMirror(aut.initialState))
    builder.setAccepting(aut.finalStates.map(stateMirror))

    aut.transitions.foreach { case (from, lbl, to) =>
      builder.addTransition(stateMirror(from), lbl.renameVariables(mapping), stateMirror(to))
    }

    builder.result
  }
}
