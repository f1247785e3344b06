package Valbetec.spi

/** Output-side contract of symbolic transducers: parameterized outputs over characters. */
trait ParameterizedOutputTheory[Output, Character, ParamValue]:
  // Default to one fresh owner per output theory instance.
  lazy private val defaultOutputTheoryOwner = TheoryOwner.fresh()

  /** Return the owner key for this output theory instance. */
  def outputTheoryOwner: TheoryOwner = defaultOutputTheoryOwner

  /** Return the set of parameters appearing in the given output. */
  def outputParams(output: Output): Set[NamedVariable]

  /** Uniformly rename the free parameters appearing in an output. */
  def substituteOutputParam(output: Output, substituteMap: Map[NamedVariable, NamedVariable]): Output

  /** Instantiate a parameterized output under a concrete parameter assignment. */
  def instantiateOutput(output: Output, assignment: ParamValue): Output

  /** Return the output that copies the current input character. */
  def currentOutput: Output

  /** Return the output that always yields the given character. */
  def constantOutput(character: Character): Output

  /** Return the output that applies inner first, then outer. */
  def composeOutputs(outer: Output, inner: Output): Output

  /** Evaluate one output on a concrete input character. */
  def evaluateOutput(output: Output, input: Character, assignment: ParamValue): Character

  /** Evaluate each output on the input, in order. */
  def evaluateOutputs(outputs: Seq[Output], input: Character, assignment: ParamValue): Seq[Character] =
    outputs.map(evaluateOutput(_, input, assignment))
