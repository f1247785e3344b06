/*
 * Shrinks OctoPA automata without changing what they accept: drops transitions whose guard is
 * empty, trims states that are not both reachable from the start and able to reach an accepting
 * state, and, with the parametric strategy, asks a path solver whether each state has a
 * satisfiable path. reduceBestEffort chains these passes, and each rebuild takes a fresh builder
 * from the factory. The remaining helpers build products: a pair-state map, guard meets over
 * transition pairs, accepting states chosen by a predicate, and renaming so two automata share no
 * parameters. verify_skolem_automaton uses a direct product to test whether two automata have an
 * empty intersection.
 */
package Valbetec.internal.algorithms

import Valbetec.internal.automata.*
import Valbetec.model.*
import Valbetec.spi.*

import scala.collection.mutable
import scala.util.Using

/**
 * Takes an automaton and a factory for fresh builders, and returns an automaton with the same
 * states or fewer.
 */
private[Valbetec] trait SemanticReachabilityStrategy[Label, Character, Param]:
  def prune(
      automaton: OctoPA[Label, Character, Param],
      builderFactory: () => OctoPABuilder[Label, Character, Param],
  ): OctoPA[Label, Character, Param]

private[Valbetec] object SemanticReachabilityStrategy:
  /**
   * Returns the input object unchanged and never calls the factory, so callers comparing state
   * counts see no change.
   */
  def nonParametric[Label, Character, Param]: SemanticReachabilityStrategy[
    Label,
    Character,
    Param,
  ] =
    new SemanticReachabilityStrategy[Label, Character, Param]:
      override def prune(
          automaton: OctoPA[Label, Character, Param],
          builderFactory: () => OctoPABuilder[Label, Character, Param],
      ): OctoPA[Label, Character, Param] =
        automaton

  def parametric[Label, Character, Param](
      theory: GuardTheory[Label, Character, Param] &
        PathSolverFactory[Label, Character, Param]
  ): SemanticReachabilityStrategy[Label, Character, Param] =
    new SemanticReachabilityStrategy[Label, Character, Param]:
      override def prune(
          automaton: OctoPA[Label, Character, Param],
          builderFactory: () => OctoPABuilder[Label, Character, Param],
      ): OctoPA[Label, Character, Param] =
        Utils.pruneSemanticallyUnreachable(automaton, builderFactory, theory)

private[Valbetec] object Utils:

  /**
   * Creates a new state for every state of aut, including states no kept transition touches. Every
   * state named in initialState, finalStates and transitions must be in aut.states, or the map
   * lookup throws. Repeated triples after mapping are added only once.
   */
  private def mirrorAutomaton[Label, Character, Param](
      aut: OctoPA[Label, Character, Param],
      initialState: AutomatonState,
      finalStates: Seq[AutomatonState],
      transitions: Seq[(AutomatonState, Label, AutomatonState)],
      builder: OctoPABuilder[Label, Character, Param],
  ): OctoPA[Label, Character, Param] =
    val stateMap = aut.states.map(s => s -> builder.newState).toMap
    builder.setInitialState(stateMap(initialState))
    builder.setAccepting(finalStates.distinct.map(stateMap))
    val addedTrans = mutable.Set[(AutomatonState, Label, AutomatonState)]()
    transitions.foreach { (p, lbl, q) =>
      val newTrans = (stateMap(p), lbl, stateMap(q))
      if !addedTrans.contains(newTrans) then {
        addedTrans += newTrans
        builder.addTransition(newTrans._1, lbl, newTrans._3)
      }
    }
    builder.result

  /**
   * The result has one initial, non-accepting state and no transitions, so it accepts no word.
   */
  private def buildEmptyLanguageAutomaton[Label, Character, Param](
      builder: OctoPABuilder[Label, Character, Param]
  ): OctoPA[Label, Character, Param] =
    val q0 = builder.newState
    builder.setInitialState(q0)
    builder.setAccepting(Seq.empty)
    builder.result

  /**
   * Drops every transition with an end outside live. stateMap must cover the initial state and all
   * live states. Both callers ensure this: the semantic pass seeds the initial state as reachable,
   * and any non-empty liveStates result contains the initial state.
   */
  private def rebuildRestrictedAutomaton[Label, Character, Param](
      aut: OctoPA[Label, Character, Param],
      live: Set[AutomatonState],
      stateMap: Map[AutomatonState, AutomatonState],
      builder: OctoPABuilder[Label, Character, Param],
  ): OctoPA[Label, Character, Param] =
    builder.setInitialState(stateMap(aut.initialState))
    builder.setAccepting(aut.finalStates.filter(live.contains).map(stateMap).distinct)
    val addedTrans = mutable.Set[(AutomatonState, Label, AutomatonState)]()
    aut.transitions.foreach { (p, lbl, q) =>
      if live.contains(p) && live.contains(q) then
        val newTrans = (stateMap(p), lbl, stateMap(q))
        if !addedTrans.contains(newTrans) then
          addedTrans += newTrans
          builder.addTransition(newTrans._1, lbl, newTrans._3)
    }
    builder.result

  private def stripEmptyTransitions[Label, Character, Param](
      aut: OctoPA[Label, Character, Param],
      builder: OctoPABuilder[Label, Character, Param],
  )(using ba: GuardTheory[Label, Character, Param]): OctoPA[Label, Character, Param] =
    // States are kept even when this leaves them isolated; removing them is left to
    // pruneUnreachable.
    val transitions = aut.transitions.filterNot(t => ba.isEmpty(t._2))
    mirrorAutomaton(aut, aut.initialState, aut.finalStates, transitions, builder)

  /**
   * States are checked in order, and each is searched from its epsilon-expanded target set only if
   * no earlier witness path already passed through it. So one found path can settle many states at
   * once.
   */
  private[algorithms] def pruneSemanticallyUnreachable[Label, Character, Param](
      aut: OctoPA[Label, Character, Param],
      builderFactory: () => OctoPABuilder[Label, Character, Param],
      theory: GuardTheory[Label, Character, Param] &
        PathSolverFactory[Label, Character, Param],
  ): OctoPA[Label, Character, Param] =
    val knownReachable = mutable.Set(aut.initialState)
    val knownUnreachable = mutable.Set[AutomatonState]()
    val graph = SymbolicSearch.prepareGraph(aut)(using theory)

    aut.states.foreach { state =>
      if !knownReachable.contains(state) && !knownUnreachable.contains(state) then
        val prepared =
          SymbolicSearch.prepareSearch(graph, aut.epsilonExpandTargets(Set(state)))
        // A new solver is opened for each query and closed by Using.resource, even when the search
        // throws.
        Using.resource(theory.spawnSolver()) { solver =>
          SymbolicSearch.findWitness(
            prepared,
            theory.freshenCurrent(_, _),
            solver,
          )
        } match
          case Some(path) =>
            knownReachable ++= path
          case None =>
            knownUnreachable += state
    }

    val reachable = knownReachable.toSet
    // If no state was found unreachable, the original automaton is returned and no builder is
    // created.
    if reachable.size == aut.states.size then aut
    else
      val builder = builderFactory()
      val stateMap = reachable.map(s => s -> builder.newState).toMap
      rebuildRestrictedAutomaton(aut, reachable, stateMap, builder)

  /** Return the set of "live" states, i.e. those reachable from the initial state and still able
    * to reach a final state. Runs in O(V + E).
    */
  def liveStates[Label, Character, Param](
      aut: OctoPA[Label, Character, Param]
  ): Set[AutomatonState] =
    val allTrans = aut.transitions
    val init = aut.initialState
    val finals = aut.finalStates.toSet

    // Forward reachability from the initial state
    val adj = allTrans.groupMap(_._1)(_._3)
    // Depth-first search with an explicit stack. seen.add is true only on the first visit, so each
    // state is pushed at most once.
    val fReach = {
      val seen = mutable.Set[AutomatonState](init)
      val stack = mutable.Stack[AutomatonState](init)
      while stack.nonEmpty do
        val s = stack.pop()
        for nxt <- adj.getOrElse(s, Seq.empty) do
          if seen.add(nxt) then stack.push(nxt)
      seen.toSet
    }

    // Backward reachability from the final states
    val revAdj = allTrans.groupMap(_._3)(_._1)
    // Example: with edges 0→1→2 and 3→2, start 0 and accepting {2}, the forward set is {0,1,2} and
    // the backward set is {2,1,3,0}. The live set is {0,1,2}. With no accepting states the result
    // is empty.
    val bReach = {
      val seen = mutable.Set.from(finals)
      val stack = mutable.Stack.from(finals)
      while stack.nonEmpty do
        val s = stack.pop()
        for prev <- revAdj.getOrElse(s, Seq.empty) do
          if seen.add(prev) then stack.push(prev)
      seen.toSet
    }

    fReach.intersect(bReach)

  /** Builds the direct product of a and b.
    * @return
    *   true if the product accepts no word, or else false.
    */
  def verify_skolem_automaton(
      a: OctoPA[Interval, Int, Assignment[Int]],
      b: OctoPA[Interval, Int, Assignment[Int]],
  )(using
      ba: AutomatonTheory[Interval, Int, Assignment[Int]] &
        FreshParameterCapability[Interval]
  ): Boolean =
    // The same builder configuration is used for the product and for every builder the reduction
    // steps request through the factory.
    val prodBuilder = new ParameterIntervalAutomataBuilder(false)
    val intersection = new AutomatonIntersection[Interval, Int, Assignment[Int]]
    val D = intersection.directProduct(
      a,
      b,
      prodBuilder,
      () => new ParameterIntervalAutomataBuilder(false),
      SemanticReachabilityStrategy.parametric(ba),
    )
    // true means no word is accepted by both a and b.
    D.isEmpty

  // create a mapping for pair of states
  def createStateMapping[Label, Character, Param](
      aut1: OctoPA[Label, Character, Param],
      aut2: OctoPA[Label, Character, Param],
      builder: OctoPABuilder[Label, Character, Param],
  ): Map[(AutomatonState, AutomatonState), AutomatonState] =
    // Every pair gets a state, including pairs that no path reaches: 3 and 4 states give 12
    // product states.
    val statePairs = for {
      s1 <- aut1.states
      s2 <- aut2.states
    } yield (s1, s2)

    statePairs.map { case (s1, s2) =>
      (s1, s2) -> builder.newState
    }.toMap

  // add transitions to the builder
  def addTransitions[Label, Character, Param](
      aut1: OctoPA[Label, Character, Param],
      aut2: OctoPA[Label, Character, Param],
      stateMap: Map[(AutomatonState, AutomatonState), AutomatonState],
      builder: OctoPABuilder[Label, Character, Param],
  )(using ba: GuardTheory[Label, Character, Param]): Unit =
    // Tries every pair of transitions, |T1|·|T2| meets. A meet that is absent or empty adds no
    // transition. stateMap must contain every source and target pair, as createStateMapping
    // provides.
    for {
      (s1, l1, t1) <- aut1.transitions
      (s2, l2, t2) <- aut2.transitions
      lab <- ba.meet(l1, l2).toSeq if !ba.isEmpty(lab)
    } {
      val fromState = stateMap((s1, s2))
      val toState = stateMap((t1, t2))
      builder.addTransition(fromState, lab, toState)
    }

  // determine the final states using the provided function and add them to the builder
  def setFinalStatesBy[Label, Character, Param](
      aut1: OctoPA[Label, Character, Param],
      aut2: OctoPA[Label, Character, Param],
      stateMap: Map[(AutomatonState, AutomatonState), AutomatonState],
      builder: OctoPABuilder[Label, Character, Param],
  )(includePair: (Boolean, Boolean) => Boolean): Unit =
    // includePair gets the two accepting flags of a pair. (_ && _) gives intersection acceptance,
    // (_ || _) gives union acceptance.
    val finals1 = aut1.finalStates.toSet
    val finals2 = aut2.finalStates.toSet

    val finalStates = for {
      s1 <- aut1.states
      s2 <- aut2.states if includePair(finals1.contains(s1), finals2.contains(s2))
    } yield stateMap((s1, s2))

    builder.setAccepting(finalStates)

  // let vars(aut2) ∩ vars(aut1) = { X1, X2, X3 }
  // rename parameters in aut2 to fresh variables
  // such that vars(aut2) ∩ vars(aut1) = {}
  // renaming map: X1 -> X1', X2 -> X2', X3 -> X3'
  def renameParameters[Label, Character, Param](
      aut1: OctoPA[Label, Character, Param],
      aut2: OctoPA[Label, Character, Param],
      builder: OctoPABuilder[Label, Character, Param],
  )(using
      lattice: GuardTheory[Label, Character, Param] & FreshParameterCapability[Label]
  ): OctoPA[Label, Character, Param] =
    // The copy below reads only aut2.transitions, so epsilon moves would be lost. The require
    // throws IllegalArgumentException instead.
    require(
      aut2.epsilonTransitions.isEmpty,
      "renameParameters requires an epsilon-free automaton",
    )
    val vars1 =
      aut1.labels.iterator.flatMap(lattice.labelParams)
        .toSet
    val vars2 =
      aut2.labels.iterator.flatMap(lattice.labelParams)
        .toSet
    // Only parameters shared with aut1 are renamed. Example: with vars1 = {X, Y} and vars2 = {Y,
    // Z}, only Y is renamed, to a fresh name outside {X, Y, Z}. Z keeps its name.
    val toRename = vars1.intersect(vars2)
    var used = vars1.union(vars2)
    // used grows inside the map as toMap pulls each element, so every fresh name also differs from
    // the ones issued before it.
    val renMap = toRename.iterator.map { old =>
      val fresh = lattice.freshVariable(used)
      used += fresh
      old -> fresh
    }.toMap
    // Returns a copy of aut2 with renamed labels. aut1 only supplies the names to avoid.
    // Transitions are copied without removing duplicates.
    val stateMirror = aut2.states.map(s => s -> builder.newState).toMap
    builder.setInitialState(stateMirror(aut2.initialState))
    builder.setAccepting(aut2.finalStates.map(stateMirror))
    aut2.transitions.foreach { (from, lbl, to) =>
      builder.addTransition(
        stateMirror(from),
        lattice.substituteLabelParam(lbl, renMap),
        stateMirror(to),
      )
    }
    builder.result

  def pruneUnreachable[Label, Character, Param](
      aut: OctoPA[Label, Character, Param],
      builder: OctoPABuilder[Label, Character, Param],
  ): OctoPA[Label, Character, Param] =
    val live = liveStates(aut)
    // An empty live set means the language is empty, so the single-state empty automaton is
    // returned.
    if live.isEmpty then buildEmptyLanguageAutomaton(builder)
    else
      val stateMap = live.map(s => s -> builder.newState).toMap
      rebuildRestrictedAutomaton(aut, live, stateMap, builder)

  def reduceBestEffort[Label, Character, Param](
      aut: OctoPA[Label, Character, Param],
      builderFactory: () => OctoPABuilder[Label, Character, Param],
      semanticReachability: SemanticReachabilityStrategy[Label, Character, Param],
  )(using
      ba: GuardTheory[Label, Character, Param]
  ): OctoPA[Label, Character, Param] =
    // Each step gets a fresh builder from the factory, so no builder is reused after it has
    // produced a result.
    val stripped = stripEmptyTransitions(aut, builderFactory())
    val cheaplyPruned = pruneUnreachable(stripped, builderFactory())
    val semanticallyPruned = semanticReachability.prune(cheaplyPruned, builderFactory)
    // Dropping semantically unreachable states can leave other states without a path to an
    // accepting state, so the cheap trim runs again. It is skipped when the state count did not
    // change, which is always the case for the non-parametric strategy.
    if semanticallyPruned.states.size == cheaplyPruned.states.size then semanticallyPruned
    else pruneUnreachable(semanticallyPruned, builderFactory())
