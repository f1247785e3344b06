/*
 * Builds one theory from two parts by forwarding every guard operation to guardAlgebra and every
 * output operation to outputAlgebra. Implementers supply the two algebras plus imageGuard and
 * preimageGuard. The guard side's owner token becomes the combined theory's owner. The output
 * side's owner is worked out once, on first use.
 */
package Valbetec.spi

/** Guarded output theory delegating to separate guard and output algebras. */
trait ParameterizedGuardedOutputTheory[Guard, Output, Character, ParamValue] extends
  AutomatonTheory[Guard, Character, ParamValue],
  ParameterizedOutputTheory[Output, Character, ParamValue]:
  protected def guardAlgebra: AutomatonTheory[Guard, Character, ParamValue]
  protected def outputAlgebra: ParameterizedOutputTheory[Output, Character, ParamValue]
  /**
   * Final, so the combined theory always reports its guard algebra's owner instead of the fresh
   * per-instance default from GuardTheory.
   */
  final override def theoryOwner: TheoryOwner = guardAlgebra.theoryOwner
  // Use the inherited owner when the output algebra is this theory itself, to avoid self-recursion.
  final override lazy val outputTheoryOwner: TheoryOwner =
    // Runs lazily on first access. The eq test is reference identity, so a distinct but equal
    // algebra still takes the delegating branch.
    val algebra = outputAlgebra
    if algebra eq this then super.outputTheoryOwner
    else algebra.outputTheoryOwner

  /**
   * The labels* spread passes the varargs through unchanged, so guardAlgebra sees the same arity
   * it was called with.
   */
  override def meet(labels: Guard*): Option[Guard] = guardAlgebra.meet(labels*)
  override def join(labels: Guard*): Seq[Guard] = guardAlgebra.join(labels*)
  override def asLabel(character: Character): Guard = guardAlgebra.asLabel(character)
  override def checkParam(label: Guard): Boolean = guardAlgebra.checkParam(label)
  override def normalize(label: Guard): Option[Guard] = guardAlgebra.normalize(label)
  override def top: Guard = guardAlgebra.top
  override def bottom: Guard = guardAlgebra.bottom
  override def labelParams(label: Guard): Set[NamedVariable] = guardAlgebra.labelParams(label)
  override def substituteLabelParam(label: Guard, substituteMap: Map[NamedVariable, NamedVariable]): Guard =
    guardAlgebra.substituteLabelParam(label, substituteMap)
  override def instantiate(label: Guard, assignment: ParamValue): Guard =
    guardAlgebra.instantiate(label, assignment)
  override def complement(label: Guard): Seq[Guard] = guardAlgebra.complement(label)
  override def isEmpty(label: Guard): Boolean = guardAlgebra.isEmpty(label)
  /**
   * The derived helpers are forwarded too, not inherited from the defaults. Any override inside
   * guardAlgebra therefore takes effect here.
   */
  override def overlaps(left: Guard, right: Guard): Boolean = guardAlgebra.overlaps(left, right)
  override def freshenCurrent(label: Guard, step: Int): Guard =
    guardAlgebra.freshenCurrent(label, step)
  override def restrictToCharacter(label: Guard, character: Character): Option[Guard] =
    guardAlgebra.restrictToCharacter(label, character)
  override def acceptsCharacter(label: Guard, character: Character): Boolean =
    guardAlgebra.acceptsCharacter(label, character)
  /**
   * Forwarding means the default's disjoint-complement requirement is checked against
   * guardAlgebra's own complement.
   */
  override def minterms(predicates: Seq[Guard]): Seq[Guard] = guardAlgebra.minterms(predicates)
  /**
   * Every call yields whatever solver guardAlgebra creates; this theory adds no scope or state of
   * its own.
   */
  override def spawnSolver(): Solver[Guard, Character, ParamValue] = guardAlgebra.spawnSolver()

  /**
   * The output side forwards the same way: parameter lookup, renaming, instantiation, composition
   * and evaluation all come from outputAlgebra.
   */
  override def outputParams(output: Output): Set[NamedVariable] = outputAlgebra.outputParams(output)
  override def substituteOutputParam(output: Output, substituteMap: Map[NamedVariable, NamedVariable]): Output =
    outputAlgebra.substituteOutputParam(output, substituteMap)
  override def instantiateOutput(output: Output, assignment: ParamValue): Output =
    outputAlgebra.instantiateOutput(output, assignment)
  override def currentOutput: Output = outputAlgebra.currentOutput
  override def constantOutput(character: Character): Output =
    outputAlgebra.constantOutput(character)
  override def composeOutputs(outer: Output, inner: Output): Output =
    outputAlgebra.composeOutputs(outer, inner)
  override def evaluateOutput(output: Output, input: Character, assignment: ParamValue): Character =
    outputAlgebra.evaluateOutput(output, input, assignment)

  /** Transport one guard forward through a symbolic output in closed form. */
  def imageGuard(guard: Guard, output: Output): Option[Seq[Guard]]
  /** Transport one guard backward through a symbolic output in closed form. */
  def preimageGuard(guard: Guard, output: Output): Option[Seq[Guard]]
