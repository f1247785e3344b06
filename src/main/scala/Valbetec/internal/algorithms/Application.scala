/*
 * Computes the forward image and the inverse image of an epsilon-free parametric automaton under a
 * symbolic finite transducer whose moves emit at most one output each. Both work on a product
 * automaton whose states are (transducer state, automaton state) pairs. Each transducer move is
 * paired with the automaton moves leaving the same pair state, and guards are combined through the
 * guard/output theory. The first case the theory cannot represent exactly stops the pairing and
 * yields Unsupported instead of an approximate automaton. Forward image turns deletions into
 * epsilon edges and then removes them, while inverse image turns them into moves that consume
 * input but leave the automaton state unchanged.
 */
package Valbetec.internal.algorithms

import Valbetec.internal.automata.ParametricAutomaton
import Valbetec.model.{AutomatonState, ExactResult, OctoPA, SymbolicFiniteTransducer}
import Valbetec.spi.ParameterizedGuardedOutputTheory

import scala.collection.mutable.ArrayBuffer

/**
 * All guard meets, emptiness checks and guard mappings go through the context theory; the class
 * itself holds no other state.
 */
private[Valbetec] final class Application[Guard, Output, Character, ParamValue](using
    mixedTheory: ParameterizedGuardedOutputTheory[Guard, Output, Character, ParamValue]
):
  def image(
      transducer: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
      source: OctoPA[Guard, Character, ParamValue]
  ): ExactResult[ParametricAutomaton[Guard, Character, ParamValue]] =
    // require throws IllegalArgumentException when the source has epsilon transitions, because the
    // product below reads only its labelled transitions.
    require(source.epsilonTransitions.isEmpty, "image requires an epsilon-free source automaton")
    imageAtMostUnary(transducer, source)

  def preimage(
      transducer: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
      target: OctoPA[Guard, Character, ParamValue]
  ): ExactResult[ParametricAutomaton[Guard, Character, ParamValue]] =
    require(target.epsilonTransitions.isEmpty, "preimage requires an epsilon-free target automaton")
    preimageAtMostUnary(transducer, target)

  private def imageAtMostUnary(
      transducer: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
      source: OctoPA[Guard, Character, ParamValue]
  ): ExactResult[ParametricAutomaton[Guard, Character, ParamValue]] =
    // Later code reads only outputs.head, so a transducer whose moves emit more than one output is
    // rejected rather than silently truncated.
    if !transducer.hasAtMostUnaryOutputs then
      ExactResult.Unsupported("forward image requires at-most-unary transducer outputs")
    else
      // Maps each (transducer state, source state) pair to a fresh product state.
      val pairState = buildPairStates(transducer.states, source.states)
      val transducerBySource = transducer.transitions.groupBy(_.from)
      val sourceByState = source.transitions.groupBy(_._1)

      val imageTransitions = ArrayBuffer.empty[(AutomatonState, Guard, AutomatonState)]
      val epsilonEdges = ArrayBuffer.empty[(AutomatonState, AutomatonState)]
      // Once set, every generator filter in the loop below skips the remaining combinations, so
      // the first reason found is the one reported.
      var unsupportedReason = Option.empty[String]

      for
        transducerState <- transducer.states if unsupportedReason.isEmpty
        sourceState <- source.states if unsupportedReason.isEmpty
        transducerMove <- transducerBySource.getOrElse(transducerState, Seq.empty) if unsupportedReason.isEmpty
        (_, sourceGuard, sourceTarget) <- sourceByState.getOrElse(sourceState, Seq.empty) if unsupportedReason.isEmpty
      do
        // A missing meet or an empty one means no character satisfies both guards, so the pair
        // contributes no product move.
        mixedTheory.meet(transducerMove.guard, sourceGuard) match
          case None =>
            ()
          case Some(inputGuard) if mixedTheory.isEmpty(inputGuard) =>
            ()
          // A deletion consumes a source character but emits nothing, so the product moves without
          // reading a character. An epsilon edge carries no guard, so a parameterised input
          // constraint could not be kept on it.
          case Some(inputGuard) if transducerMove.outputs.isEmpty =>
            if mixedTheory.labelParams(inputGuard).nonEmpty then
              unsupportedReason = Some("forward image cannot retain a shared-parameter constraint on a deletion")
            else
              epsilonEdges += ((pairState(transducerState, sourceState), pairState(transducerMove.to, sourceTarget)))
          case Some(inputGuard) =>
            // The theory may split one input guard into several output guards. Each non-empty one
            // becomes a parallel transition between the same two pair states.
            mixedTheory.imageGuard(inputGuard, transducerMove.outputs.head) match
              case None =>
                unsupportedReason = Some("the guard/output theory cannot represent this exact forward image")
              case Some(outputGuards) =>
                outputGuards.foreach: outputGuard =>
                  if !mixedTheory.isEmpty(outputGuard) then
                    imageTransitions += (
                      (
                        pairState(transducerState, sourceState),
                        outputGuard,
                        pairState(transducerMove.to, sourceTarget)
                      )
                    )

      unsupportedReason match
        case Some(reason) => ExactResult.Unsupported(reason)
        case None =>
          val initial = pairState(transducer.initialState, source.initialState)
          // Final states are every pair of a transducer final and a source final; for example, 2
          // transducer finals and 1 source final give 2 product finals.
          val finals = transducer.finalStates.flatMap: transducerFinal =>
            source.finalStates.map(sourceFinal => pairState(transducerFinal, sourceFinal))
          .distinct
          // Transducer deletions show up as epsilon edges of the product.
          // Eliminate them so the result is an epsilon-free automaton.
          val (liftedTransitions, liftedFinals) =
            eliminateEpsilon(imageTransitions.toSeq.distinct, epsilonEdges.toSeq.distinct, finals)
          ExactResult.Exact(buildAutomaton(initial, liftedFinals, liftedTransitions))

  /**
   * Removes the epsilon edges: every labelled transition p -g-> q is copied
   * to each state that reaches p through epsilons, and a state becomes final
   * when its epsilon closure contains a final state.
   */
  private def eliminateEpsilon(
      labeled: Seq[(AutomatonState, Guard, AutomatonState)],
      epsilon: Seq[(AutomatonState, AutomatonState)],
      finals: Seq[AutomatonState]
  ): (Seq[(AutomatonState, Guard, AutomatonState)], Seq[AutomatonState]) =
    // With no epsilon edges, the transitions and finals are already the answer.
    if epsilon.isEmpty then (labeled, finals)
    else
      // Direct epsilon successors of each state.
      val directEps: Map[AutomatonState, Set[AutomatonState]] =
        epsilon.groupBy(_._1).view.mapValues(_.map(_._2).toSet).toMap

      // Only states that appear on some edge or among the finals are considered.
      val allStates: Set[AutomatonState] =
        (labeled.iterator.flatMap { case (p, _, q) => Iterator(p, q) }
          ++ epsilon.iterator.flatMap { case (p, q) => Iterator(p, q) }
          ++ finals.iterator).toSet

      // Per-state epsilon closure (including the state itself), memoised in a
      // mutable map so the lifting and the final-state pass share it.
      val forwardClosure = scala.collection.mutable.Map.empty[AutomatonState, Set[AutomatonState]]
      // Depth-first search; visited.add returns false for an already seen state, so epsilon cycles
      // terminate. Each closure is computed at most once thanks to getOrElseUpdate.
      def closureOf(root: AutomatonState): Set[AutomatonState] =
        forwardClosure.getOrElseUpdate(root, {
          val visited = scala.collection.mutable.Set(root)
          val stack = scala.collection.mutable.Stack(root)
          while stack.nonEmpty do
            val s = stack.pop()
            directEps.getOrElse(s, Set.empty).foreach: t =>
              if visited.add(t) then stack.push(t)
          visited.toSet
        })
      allStates.foreach(root => closureOf(root))

      // X(p) := { x | x -*eps*-> p }: add (x, g, q) for every x in X(p).
      val reverseClosure = scala.collection.mutable.Map.empty[AutomatonState, scala.collection.mutable.Set[AutomatonState]]
      // Inverts the closures: reverseClosure(t) collects every s whose closure contains t, which
      // is X(t) from the comment above.
      allStates.foreach: s =>
        closureOf(s).foreach: t =>
          reverseClosure.getOrElseUpdate(t, scala.collection.mutable.Set.empty) += s

      // Lift each labelled transition to every state that reaches its source
      // through epsilons; the epsilon edges themselves are dropped.
      val lifted = ArrayBuffer.empty[(AutomatonState, Guard, AutomatonState)]
      // Example: with epsilon a->b and labelled b -g-> c, closure(a) = {a, b}, so
      // reverseClosure(b) = {a, b} and both (a, g, c) and (b, g, c) are emitted.
      labeled.foreach: (p, g, q) =>
        val sources = reverseClosure.getOrElse(p, scala.collection.mutable.Set(p)).toSet + p
        sources.foreach(src => lifted += ((src, g, q)))

      val finalSet = finals.toSet
      // In the same example with finals {b}, a becomes final as well, because closure(a) contains
      // b.
      val newFinals = allStates.filter(s => closureOf(s).exists(finalSet.contains)).toSeq
      (lifted.toSeq.distinct, newFinals)

  private def preimageAtMostUnary(
      transducer: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
      target: OctoPA[Guard, Character, ParamValue]
  ): ExactResult[ParametricAutomaton[Guard, Character, ParamValue]] =
    if !transducer.hasAtMostUnaryOutputs then
      ExactResult.Unsupported("inverse image requires at-most-unary transducer outputs")
    else
      val pairState = buildPairStates(transducer.states, target.states)
      val transducerBySource = transducer.transitions.groupBy(_.from)
      val targetByState = target.transitions.groupBy(_._1)

      val preimageTransitions = ArrayBuffer.empty[(AutomatonState, Guard, AutomatonState)]
      var unsupportedReason = Option.empty[String]

      for
        transducerState <- transducer.states if unsupportedReason.isEmpty
        targetState <- target.states if unsupportedReason.isEmpty
        transducerMove <- transducerBySource.getOrElse(transducerState, Seq.empty) if unsupportedReason.isEmpty
      do
        // A deletion consumes an input character under the transducer guard while the target
        // automaton reads nothing, so the target component of the pair stays put. No epsilon edge
        // is needed here.
        if transducerMove.outputs.isEmpty then
          preimageTransitions += (
            (
              pairState(transducerState, targetState),
              transducerMove.guard,
              pairState(transducerMove.to, targetState)
            )
          )
        else
          for (_, targetGuard, targetNext) <- targetByState.getOrElse(targetState, Seq.empty)
              if unsupportedReason.isEmpty do
            // Asks which input characters, mapped through this output, land in the target guard.
            // The answer may be several guards, and None means it cannot be expressed exactly.
            mixedTheory.preimageGuard(targetGuard, transducerMove.outputs.head) match
              case None =>
                unsupportedReason = Some("the guard/output theory cannot represent this exact inverse image")
              case Some(preimages) =>
                preimages.foreach: preimageGuard =>
                  if unsupportedReason.isEmpty then
                    // The input must also satisfy the transducer's own guard. Meets that are
                    // missing or empty are skipped through the catch-all case.
                    mixedTheory.meet(transducerMove.guard, preimageGuard) match
                      case Some(inputGuard) if !mixedTheory.isEmpty(inputGuard) =>
                        preimageTransitions += (
                          (
                            pairState(transducerState, targetState),
                            inputGuard,
                            pairState(transducerMove.to, targetNext)
                          )
                        )
                      case _ =>
                        ()

      unsupportedReason match
        case Some(reason) => ExactResult.Unsupported(reason)
        case None =>
          // Same final-state product as in the forward image; duplicates are removed in
          // buildAutomaton.
          val finals = transducer.finalStates.flatMap: transducerFinal =>
            target.finalStates.map(targetFinal => pairState(transducerFinal, targetFinal))
          ExactResult.Exact(
            buildAutomaton(
              pairState(transducer.initialState, target.initialState),
              finals,
              preimageTransitions.toSeq.distinct
            )
          )

  private def buildPairStates(
      leftStates: Seq[AutomatonState],
      rightStates: Seq[AutomatonState]
  ): Map[(AutomatonState, AutomatonState), AutomatonState] =
    // Pairs are numbered in row-major order, so the index is leftIndex * rightStates.size +
    // rightIndex. For example, with 3 right states, the pair (left 1, right 0) becomes
    // AutomatonState(3).
    leftStates
      .flatMap(leftState => rightStates.map(rightState => (leftState, rightState)))
      .zipWithIndex.map { case (pair, index) => pair -> AutomatonState(index) }
      .toMap

  private def buildAutomaton(
      initialState: AutomatonState,
      finalStates: Seq[AutomatonState],
      transitions: Seq[(AutomatonState, Guard, AutomatonState)]
  ): ParametricAutomaton[Guard, Character, ParamValue] =
    // distinct here removes repeated finals and transitions, such as those from several preimage
    // guards that meet to the same input guard.
    ParametricAutomaton(
      initialState = initialState,
      finalStates = finalStates.distinct,
      transitions = transitions.distinct
    )
