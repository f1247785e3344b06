package Valbetec.spi

/** Minimal core contract shared by all guard theories. */
trait GuardTheory[Label, Character, ParamValue]:
  // Default to one fresh owner per theory instance.
  lazy private val defaultTheoryOwner = TheoryOwner.fresh()

  /** Return the owner key for this theory instance. */
  def theoryOwner: TheoryOwner = defaultTheoryOwner

  /** Return the meet of the given labels. */
  def meet(labelSeq: Label*): Option[Label]

  /** Combine a sequence of labels into their join; by default the distinct
    * labels themselves.
    */
  def join(labelSeq: Label*): Seq[Label] = labelSeq.distinct

  /** Inject a concrete character as a Label for intersection, refinement,
    * or projection steps.
    */
  def asLabel(character: Character): Label

  /** Optional hook for theories that constrain parameter expressions beyond named
    * variable/constant terms.
    */
  def checkParam(label: Label): Boolean = true

  /** Optionally normalize a label, returning None to reject it as ill-formed. */
  def normalize(label: Label): Option[Label] = Some(label)

  /** Return the set of parameters appearing in the given label. */
  def labelParams(label: Label): Set[NamedVariable]

  /** Test whether a label denotes the empty set. */
  def isEmpty(label: Label): Boolean

  /** Test whether two labels overlap. */
  def overlaps(left: Label, right: Label): Boolean =
    // A meet that yields None counts as no overlap, the same as an empty intersection.
    meet(left, right).exists(intersection => !isEmpty(intersection))

  /** Restrict a label to one concrete character by meeting it with that character's label. */
  def restrictToCharacter(label: Label, character: Character): Option[Label] =
    meet(label, asLabel(character))

  /** Test whether a label accepts a concrete character. */
  def acceptsCharacter(label: Label, character: Character): Boolean =
    // A None from the meet means the character is rejected.
    restrictToCharacter(label, character).exists(matched => !isEmpty(matched))

/** Boolean-algebra services for guard theories. */
trait BooleanGuardCapability[Label, Character, ParamValue] extends
  GuardTheory[Label, Character, ParamValue]:
  /** Return the top element of the boolean algebra. */
  def top: Label

  /** Return the bottom element of the boolean algebra. */
  def bottom: Label

  /** Return a finite disjoint decomposition of the complement of a label. */
  def complement(label: Label): Seq[Label]

  /** Return the minterms induced by finitely many predicates. */
  def minterms(predicates: Seq[Label]): Seq[Label] =
    // Empty predicates are dropped because they split no block, and duplicates would only repeat
    // the same split.
    val distinctPredicates = predicates.distinct.filterNot(isEmpty)
    if distinctPredicates.isEmpty then
      // With no effective predicate, the whole domain is the single minterm.
      Seq(top)
    else
      // Invariant: the blocks are nonempty, pairwise disjoint and together cover top. Each
      // predicate splits every block into its inside and outside parts.
      var blocks = List(top)
      for predicate <- distinctPredicates do
        val complementPieces = complement(predicate)
          .filterNot(isEmpty)
          .distinct
          .toVector
        // Overlapping complement pieces would put one element into two refined blocks and break
        // disjointness. A violation throws IllegalArgumentException, and the check costs quadratic
        // time in the number of pieces.
        require(
          !complementPieces.indices.exists { left =>
            ((left + 1) until complementPieces.size).exists { right =>
              overlaps(complementPieces(left), complementPieces(right))
            }
          },
          "The default BooleanGuardCapability.minterms implementation requires pairwise disjoint complement pieces; override minterms or return disjoint pieces from complement."
        )
        val refined = scala.collection.mutable.ListBuffer.empty[Label]
        for block <- blocks do
          // A meet returning None drops that part, just as an empty intersection does.
          for intersection <- meet(block, predicate) do
            if !isEmpty(intersection) then
              refined += intersection
          for complementPiece <- complementPieces do
            for intersection <- meet(block, complementPiece) do
              if !isEmpty(intersection) then
                refined += intersection
        // Example: predicates a and b give at most four blocks: a∧b, a∧¬b, ¬a∧b and ¬a∧¬b.
        // distinct removes blocks that are equal as values.
        blocks = refined.result().distinct
      blocks

/** Materialize fresh path solvers. */
trait PathSolverFactory[Label, Character, ParamValue]:
  /** Freshen the current-transition label for the given step; unchanged by default. */
  def freshenCurrent(label: Label, step: Int): Label = label

  /** Create a fresh solver for one path analysis. */
  def spawnSolver(): Solver[Label, Character, ParamValue]

/** Bundle the automaton-facing operations implemented by parameter theories. */
trait AutomatonTheory[Label, Character, ParamValue] extends
  BooleanGuardCapability[Label, Character, ParamValue],
  PathSolverFactory[Label, Character, ParamValue]:
  /**
   * Uniformly rename the free parameters appearing in a label.
   */
  def substituteLabelParam(label: Label, substituteMap: Map[NamedVariable, NamedVariable]): Label

  /** Instantiate a parameterized label under a concrete parameter assignment. */
  def instantiate(label: Label, assignment: ParamValue): Label

/** Provide fresh parameter services. */
trait FreshParameterCapability[Label]:
  /** Rename the free parameters appearing in a label. */
  def substituteLabelParam(label: Label, substituteMap: Map[NamedVariable, NamedVariable]): Label
  /** Allocate a fresh parameter variable with respect to `used`. */
  def freshVariable(used: Set[NamedVariable]): NamedVariable

/** Label-side witness extraction. */
trait RepresentativeSelection[Label, Character]:
  /** Choose one concrete representative from a satisfiable label. */
  def chooseWitness(label: Label): Option[Character]
