package Valbetec.model

import Valbetec.spi.RunModel

final case class PathEdge[Label](from: AutomatonState, label: Label, to: AutomatonState)

final case class Witness[Label, ParamValue](
    states: Vector[AutomatonState],
    edges: Vector[PathEdge[Label]],
    assignment: Option[ParamValue] = None
)

/** Holds symbolic run data plus an optional concrete run model. */
final class SymbolicRunWitness[Label, Character, ParamValue] private[Valbetec] (
    val states: Vector[AutomatonState],
    val edges: Vector[PathEdge[Label]],
    val freshenedLabels: Vector[Label],
    val runModel: Option[RunModel[Character, ParamValue]],
    private[Valbetec] val origin: AnyRef
):
  require(states.nonEmpty, "an accepting run must contain an initial state")
  // Edge i leads from states(i) to states(i + 1), so a run with 3 edges lists 4 states.
  require(
    states.length == edges.length + 1,
    "an accepting run must have exactly one more state than it has edges"
  )
  // Freshened labels line up with edges by index, one per consuming step.
  require(
    freshenedLabels.length == edges.length,
    "an accepting run must have one freshened label per edge"
  )

  /**
   * None whenever no concrete run model was attached.
   */
  def parameterEnvironment: Option[ParamValue] =
    runModel.map(_.environment)
end SymbolicRunWitness

object SymbolicRunWitness:
  /**
   * Construction stays inside the Valbetec package, so the size checks in the constructor can't be
   * bypassed from outside.
   */
  private[Valbetec] def apply[Label, Character, ParamValue](
      states: Vector[AutomatonState],
      edges: Vector[PathEdge[Label]],
      freshenedLabels: Vector[Label],
      runModel: Option[RunModel[Character, ParamValue]],
      origin: AnyRef
  ): SymbolicRunWitness[Label, Character, ParamValue] =
    new SymbolicRunWitness(states, edges, freshenedLabels, runModel, origin)
end SymbolicRunWitness

/** Structured failure returned when one accepted witness cannot be decoded to concrete characters. */
final case class CharacterDecodingFailure[Label](
    step: Int,
    label: Label,
    freshenedLabel: Label
):
  def message: String =
    s"could not decode character at consuming step $step"
