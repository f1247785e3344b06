package Valbetec.internal.algorithms

import Valbetec.internal.theories.IntervalTheory
import Valbetec.internal.solvers.IntervalPathSolver
import Valbetec.spi.{AutomatonTheory, NamedVariable, FreshParameterCapability}
import Valbetec.model.*
import Valbetec.internal.automata.{ParametricAutomaton, ParameterIntervalAutomataBuilder}
import Valbetec.internal.interval.IntervalSemantics

/**
 * Factory for constructing Skolem automata from specs.
 * This provides the shared construction logic for enumeration
 */
private[Valbetec] object SkolemAutomataFactory {
  type Auto = OctoPA[Interval, Int, Assignment[Int]]
  /**
   * Sealed trait that names which Skolem constructor to build and with what parameters.
   */
  sealed trait SkolemSpec derives CanEqual:
    /**
     * Human-friendly name for display/benchmark labels.
     */
    def name: String

  object SkolemSpec:
    final case class MinimumLetter(k: Int) extends SkolemSpec:
      val name: String = s"minimum_letter($k)"
    final case class MaximumLetter(k: Int) extends SkolemSpec:
      val name: String = s"maximum_letter($k)"
    final case class MinimumMaximumLetter(k1: Int, k2: Int) extends SkolemSpec:
      val name: String = s"minimum_maximum_letter($k1, $k2)"
    final case class KLastDistinct(k: Int) extends SkolemSpec:
      val name: String = s"k_last_distinct_letter($k)"
    final case class KFirstDistinct(k: Int) extends SkolemSpec:
      val name: String = s"k_first_distinct_letter($k)"
    final case class KFirstLetter(k: Int) extends SkolemSpec:
      val name: String = s"k_first_letter($k)"
    final case class KLastLetter(k: Int) extends SkolemSpec:
      val name: String = s"k_last_letter($k)"

  import SkolemSpec.*

  /**
   * Construct an automaton from a spec.
   */
  def build(spec: SkolemSpec): Auto = spec match
    case MinimumLetter(k) => SkolemAutomata.minimum_letter(k)
    case MaximumLetter(k) => SkolemAutomata.maximum_letter(k)
    // Unlike the other specs, this one is built from a product automaton rather than written out
    // directly.
    case MinimumMaximumLetter(k1, k2) => SkolemAutomata.minimum_maximum_letter(k1, k2)
    case KLastDistinct(k) => SkolemAutomata.k_last_distinct_letter(k)
    case KFirstDistinct(k)  => SkolemAutomata.k_first_distinct_letter(k)
    case KFirstLetter(k)    => SkolemAutomata.k_first_letter(k)
    case KLastLetter(k)     => SkolemAutomata.k_last_letter(k)

  /**
   * Enumerate Skolem specs on-demand as a LazyList.
   * - Finite prefix: minimum_letter(kStart), maximum_letter(kStart)
   * - Infinite families for k >= kStart:
   *   minimum_maximum_letter(kStart, k), k_last_distinct_letter(k),
   *   k_first_distinct_letter(k), k_first_letter(k), k_last_letter(k)
   *
   * This interleaves families as k increases to provide an infinite stream while
   * still allowing callers to take a prefix (e.g., .take(n)).
   */
  def enumerateLazy(kStart: Int = 1): LazyList[SkolemSpec] =
    // The families below build chains indexed from 1, and the k_*_distinct builders reject k < 1.
    require(kStart >= 1, "kStart must be >= 1")
    val base: LazyList[SkolemSpec] =
      LazyList(
        MinimumLetter(kStart),
        MaximumLetter(kStart)
      )
    val fam: LazyList[SkolemSpec] =
      // LazyList.from is infinite, and flatMap stays lazy, so only the prefix a caller takes is
      // ever built. The minimum parameter stays at kStart while the other parameter grows with k.
      LazyList.from(kStart).flatMap { k =>
        LazyList(
          MinimumMaximumLetter(kStart, k),
          KLastDistinct(k),
          KFirstDistinct(k),
          KFirstLetter(k),
          KLastLetter(k)
        )
      }
    // The two fixed specs always come first. For example, with kStart = 1, the stream begins
    // "minimum_letter(1), maximum_letter(1), minimum_maximum_letter(1, 1),
    // k_last_distinct_letter(1)".
    base ++ fam
}

/**
 * Generators for some simple automata.
 */
private[Valbetec] object SkolemAutomata {
  
  // Helper instances for parametric reachability
  private[Valbetec] val sharedTheory: AutomatonTheory[Interval, Int, Assignment[Int]] & FreshParameterCapability[Interval] =
    // The theory is given a factory rather than one solver, so it can create IntervalPathSolver
    // instances as needed.
    new IntervalTheory(() => new IntervalPathSolver)
  
  /**
   * This given aliases the same instance as sharedTheory, so explicit and implicit uses share one
   * theory object.
   */
  private[Valbetec] given intervalTheory: (AutomatonTheory[Interval, Int, Assignment[Int]] & FreshParameterCapability[Interval]) = sharedTheory

  // minimum_letter(k): accepts the empty word or words whose minimum letter equals parameter k
  def minimum_letter(k: Int): OctoPA[Interval, Int, Assignment[Int]] = {
    val init = AutomatonState(0)
    // State 0 accepts the empty word. State 1 is not accepting, so a word that never contains
    // exactly the parameter value is rejected.
    val fin = List(AutomatonState(0), AutomatonState(2))
    // For example, with the parameter equal to 5, the word "7, 9, 5, 6" is accepted: 7 and 9 stay
    // in state 1 (>= 6), 5 moves to state 2, and 6 stays there (>= 5).
    val transitions: Seq[(AutomatonState, Interval, AutomatonState)] = List(
      (AutomatonState(0), Interval(List(Add(1, Var(NamedVariable(k)))), List(Infinity(true))), AutomatonState(1)),
      (AutomatonState(1), Interval(List(Add(1, Var(NamedVariable(k)))), List(Infinity(true))), AutomatonState(1)),
      (AutomatonState(1), Interval(List(Var(NamedVariable(k))), List(Var(NamedVariable(k)))), AutomatonState(2)),
      (AutomatonState(2), Interval(List(Var(NamedVariable(k))), List(Infinity(true))), AutomatonState(2)),
      (AutomatonState(0), Interval(List(Var(NamedVariable(k))), List(Var(NamedVariable(k)))), AutomatonState(2))
    )
    new ParametricAutomaton[Interval, Int, Assignment[Int]](
      initialState = init,
      finalStates = fin,
      transitions = transitions
    )
  }

  // maximum_letter(k): accepts the empty word or words whose maximum letter equals parameter k
  def maximum_letter(k: Int): OctoPA[Interval, Int, Assignment[Int]] = {
    val init = AutomatonState(0)
    val fin = List(AutomatonState(0), AutomatonState(2))
    // For example, with the parameter equal to 5, the word "2, 4, 5, 3" is accepted: 2 and 4 stay
    // in state 1 (<= 4), 5 moves to state 2, and 3 stays there (<= 5).
    val transitions: Seq[(AutomatonState, Interval, AutomatonState)] = List(
      (AutomatonState(0), Interval(List(Infinity(false)), List(Add(-1, Var(NamedVariable(k))))), AutomatonState(1)),
      (AutomatonState(1), Interval(List(Infinity(false)), List(Add(-1, Var(NamedVariable(k))))), AutomatonState(1)),
      (AutomatonState(1), Interval(List(Var(NamedVariable(k))), List(Var(NamedVariable(k)))), AutomatonState(2)),
      (AutomatonState(2), Interval(List(Infinity(false)), List(Var(NamedVariable(k)))), AutomatonState(2)),
      (AutomatonState(0), Interval(List(Var(NamedVariable(k))), List(Var(NamedVariable(k)))), AutomatonState(2))
    )
    new ParametricAutomaton[Interval, Int, Assignment[Int]](
      initialState = init,
      finalStates = fin,
      transitions = transitions
    )
  }

  // minimum_maximum_letter(K1, K2) - product of minimum_letter(k1) and maximum_letter(k2), then reduced
  def minimum_maximum_letter(k1: Int, k2: Int): OctoPA[Interval, Int, Assignment[Int]] = {
    val minA = minimum_letter(k1)
    val maxA = maximum_letter(k2)
  
    // The product accepts only words that satisfy both the minimum bound on k1 and the maximum
    // bound on k2. The second builder factory is created without epsilon support.
    val inter = new AutomatonIntersection[Interval, Int, Assignment[Int]].directProduct(
      minA,
      maxA,
      new ParameterIntervalAutomataBuilder(),
      () => new ParameterIntervalAutomataBuilder(false),
      SemanticReachabilityStrategy.parametric(intervalTheory)
    )
  
    val reduction = new Reduction[Interval, Int, Assignment[Int]]()
    // The product is reduced with the same parametric reachability strategy, and that reduced
    // automaton is what gets returned.
    reduction.reduce(
      inter,
      () => new ParameterIntervalAutomataBuilder(),
      SemanticReachabilityStrategy.parametric(intervalTheory)
    )
  }

  // Helper to create an exact interval check for a parameter: [p,p]
  private def exactParamInterval(p: NamedVariable): Interval = {
    val e = Var(p)
    Interval(List(e), List(e))
  }

  // k-first-distinct-letter(k): counts distinct letters among the first k values
  // High-level idea:
  // - Allocate a chain of accepting states q0,q1,...,qk
  // - At q0, always add the parameter p1 (so k1 := ch)
  // - For 1 <= i <= k:
  //   - At state qi, stay by reading p_i (constant self-loop)
  //   - Optionally add the next parameter p_{i+1}, but only if p_{i+1} differs
  //     from all previously fixed parameters p_1..p_i. This is encoded by requiring,
  //     for every j <= i, that p_{i+1} lies below or above p_j.
  def k_first_distinct_letter(k: Int): OctoPA[Interval, Int, Assignment[Int]] = {
    require(k >= 1, "k must be at least 1")
    val params: Vector[NamedVariable] = (1 to k).map(i => NamedVariable(i)).toVector
    // Use the parameter-interval builder to synthesize parameters
    val builder = new ParameterIntervalAutomataBuilder()
    val states = (0 to k).map(_ => builder.newState)
    builder.setInitialState(states.head)
    // Every state in the chain accepts, so words with fewer than k distinct letters (including the
    // empty word) are accepted too.
    builder.setAccepting(states)
    // From q0, add parameter p1 (k1 := ch)
    builder.addTransition(states(0), exactParamInterval(params(0)), states(1))
    // For each state qi, i in 1..k
    for (i <- 1 to k) {
      val pi = params(i - 1)
      // At qi, stay by reading pi (allow repeats of the current block)
      if (i < k) {
        // Only q1..q(k-1) loop on their own parameter. The last state qk loops on Interval.top
        // instead, so once k distinct letters are fixed, any suffix is accepted.
        builder.addTransition(states(i), exactParamInterval(pi), states(i))
      } else {
        // i == k: allow reading any subsequent letters arbitrarily (move to itself on Top)
        builder.addTransition(states(i), Interval.top, states(i))
      }
      // If there is a next parameter p_{i+1}, allow adding it when it differs
      // from all previously fixed parameters p_1..p_i (not limited to immediate predecessor)
      if (i < k) {
        // params is zero-based and holds NamedVariable(1..k), so params(i) is the next parameter
        // p_{i+1}, and params.take(i) is p_1..p_i.
        val currentParam = params(i)
        val exactCurrent = exactParamInterval(currentParam)
        
        // Create a conjunction of NOT(equal to each previous parameter)
        // For each p_j where j < i, we require that currentParam != p_j
        val negatedIntervals = params.take(i).map { pj =>
          // currentParam != pj  <=>  currentParam < pj OR currentParam > pj
          // This is represented as two intervals: one bounded above by pj - 1, one bounded below by pj + 1
          val less = Interval(List(Infinity(false)), List(Add(-1, Var(pj))))
          val more = Interval(List(Add(1, Var(pj))), List(Infinity(true)))
          List(less, more)
        }
        
        // Combine with the current transition: currentParam must be exact
        // AND it must differ from every previous parameter
        val dnf = IntervalSemantics.cnfToDnf(
          negatedIntervals :+ List(exactCurrent)
        )
        
        // Each DNF disjunct becomes its own transition from qi to q(i+1), so for step i there can
        // be up to 2^i parallel edges (one less/more choice per earlier parameter). For example, i
        // = 2 gives up to 4 edges.
        dnf.foreach(interval => builder.addTransition(states(i), interval, states(i+1)))
      }
    }
    builder.result
  }

  // k-last-distinct-letter(k):  All distinct letters must appear in the last k positions of the word
  // Automaton reads (k+1)th distinct letter at a non-last position
  // Non-determinism is used to avoid non-linear constraints
  // High-level idea:
  // - States q0 (initial),; q1,..,qk,q(k+1) <-- min(word length, k) +1 values
  // - At q0, allow non-deterministic stay
  // - At q1, always reading distinct letter, i.e. self-loop with Top constraint 
  // - New distinct letters being read increment from q1 to qi... 
  // - At qi, allow reading a letter again, i.e. a self-loop with an exact
  //   constraint on the previous parameter
  // - At qi, allow reading a new distinct letter, i.e. any value differing from
  //   the parameters so far, then non-deterministically
  //   increment counter to state q(i+1) for i<k+1
  // - Final state is q(k+1)
  def k_last_distinct_letter(k: Int): OctoPA[Interval, Int, Assignment[Int]] = {
    require(k >= 1, "k must be at least 1")

    val params: Vector[NamedVariable] = (1 to k).map(i => NamedVariable(i)).toVector
    val builder = new ParameterIntervalAutomataBuilder(supportsEpsilon = true)
    val states = (0 to (k + 1)).map(_ => builder.newState)
    builder.setInitialState(states.head)
    // Only q(k+1) accepts. Every accepted run must end there after the whole word is consumed.
    builder.setAccepting(List(states(k + 1)))

    builder.addEpsilonTransition(states(0), states(1))
    for (i <- 1 to k + 1) {
      // These epsilon jumps let a run start at any qi, which covers words with fewer distinct
      // letters than the chain length without non-linear constraints.
      builder.addEpsilonTransition(states(0), states(i))
    }
    // q1 absorbs any prefix on Top before the tracked block of distinct letters begins.
    builder.addTransition(states(1), Interval.top, states(1))
    
    // First parameter
    if (k >= 1) {
      builder.addTransition(states(1), exactParamInterval(NamedVariable(1)), states(2))
    }
    
    // Build the chain with proper negation
    for (i <- 2 to k + 1) {
      // Self-loop on the previous parameter p_{i-1}
      if (i > 1) {
        builder.addTransition(states(i), exactParamInterval(NamedVariable(i-1)), states(i))
      }
      
      // Add new parameter p_i if i <= k
      if (i < k + 1) {
        val currentParam = NamedVariable(i)  // The new parameter we want to add
        val exactCurrent = exactParamInterval(currentParam)
        
        // Create a conjunction of NOT(equal to each previous parameter)
        // For each p_j where j < i, we require that currentParam != p_j
        val negatedIntervals = params.take(i - 1).map { pj =>
          // currentParam != pj  <=>  currentParam < pj OR currentParam > pj
          // This is represented as two intervals: one bounded above by pj - 1, one bounded below by pj + 1
          val less = Interval(List(Infinity(false)), List(Add(-1, Var(pj))))  // currentParam < pj
          val more = Interval(List(Add(1, Var(pj))), List(Infinity(true)))   // currentParam > pj
          List(less, more)
        }
        
        // Combine with the current transition: currentParam must be exact
        // AND it must differ from every previous parameter
        val dnf = IntervalSemantics.cnfToDnf(
          negatedIntervals :+ List(exactCurrent)  // Add the constraint that currentParam is exact
        )
        
        dnf.foreach(interval => builder.addTransition(states(i), interval, states(i+1)))
      }
    }
    
    builder.result
  }
  
  // k_first_letter(k): all states accept; the first k letters must be letter0..letter_{k-1} (in order),
  // after which any letters may follow
  // i.e. const, then top, then top forever
  def k_first_letter(k: Int): OctoPA[Interval, Int, Assignment[Int]] = {
    // No epsilon support is needed here. k is not checked, and with k = 0 the automaton goes
    // straight to the Top edges and accepts every word.
    val builder = new ParameterIntervalAutomataBuilder(false)
    builder.setInitialState(AutomatonState(0))
    val states = (0 to (k + 1)).map(i => AutomatonState(i)).toArray
    // All states accept, so any word shorter than k is accepted if its letters match the leading
    // parameters.
    builder.setAccepting(states.toIndexedSeq)
    for (i <- 0 until k) {
      // The parameters here are NamedVariable(0..k-1), unlike the distinct-letter families, which
      // use 1..k. For example, with k = 2, the word "a, b, c" needs a = p0 and b = p1, while c is
      // free.
      builder.addTransition(states(i), Interval(List(Var(NamedVariable(i))), List(Var(NamedVariable(i)))), states(i + 1))
    }
    builder.addTransition(states(k), Interval(List(Infinity(false)), List(Infinity(true))), states(k + 1))
    builder.addTransition(states(k + 1), Interval(List(Infinity(false)), List(Infinity(true))), states(k + 1))
    builder.result
  }

  // k_last_letter(k): accepts iff the word ends with a suffix of letter0..letter_{k-1} (in order),
  // i.e. any letters, then the sequence CONST letter0, ..., CONST letter_{k-1}
  // The accepting state q(k+1) has no outgoing transitions.
  def k_last_letter(k: Int): OctoPA[Interval, Int, Assignment[Int]] = {
    // allow epsilon
    val builder = new ParameterIntervalAutomataBuilder(true)
    val initial = AutomatonState(0)
    builder.setInitialState(initial)
    // q(k+1) has no outgoing edges, so any letter after the matched sequence makes the run fail.
    builder.setAccepting(List(AutomatonState(k + 1)))
    // Non-determinism is used to avoid non-linear constraints
    // First, use epsilon jumps to choose the starting position from q0 to {q1,...,qk+1} (to account for any word length)
    for (i <- 1 to k + 1) {
      // Jumping straight to qi skips the first i-1 parameters, so a short word matches the tail of
      // the sequence. For example, with k = 3, the word "x, y" jumps to q2 and must satisfy x = p1
      // and y = p2. The jump to q(k+1) accepts the empty word.
      builder.addEpsilonTransition(initial, AutomatonState(i))
    }
    builder.addTransition(AutomatonState(1), Interval(List(Infinity(false)), List(Infinity(true))), AutomatonState(1))
    for (i <- 1 to k) {
      // The parameters here are zero-based: the edge qi -> q(i+1) reads exactly p_{i-1}, so the
      // last letter read before acceptance is p_{k-1}.
      builder.addTransition(AutomatonState(i), Interval(List(Var(NamedVariable(i - 1))), List(Var(NamedVariable(i - 1)))), AutomatonState(i + 1))
    }
    builder.result
  }
}
