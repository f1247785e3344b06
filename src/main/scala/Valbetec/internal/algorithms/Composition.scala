/*
 * Builds the product of two letter-to-letter symbolic transducers, with the left transducer's
 * output feeding the right one's input. Each pair of states becomes one numbered state. Each pair
 * of outgoing moves becomes a transition whose guard is the left guard met with the preimage of
 * the right guard under the left output. The result is Unsupported if either input is not
 * letter-to-letter or if the theory cannot express a needed preimage.
 */
package Valbetec.internal.algorithms

import scala.collection.mutable.ArrayBuffer

import Valbetec.model.*
import Valbetec.spi.ParameterizedGuardedOutputTheory

private[Valbetec] final class Composition[Guard, Output, Character, ParamValue](using
    mixedTheory: ParameterizedGuardedOutputTheory[
      Guard,
      Output,
      Character,
      ParamValue,
    ]
) {
  def compose(
      left: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
      right: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
  ): ExactResult[SymbolicFiniteTransducer[
    Guard,
    Output,
    Character,
    ParamValue,
  ]] = composeLetterToLetter(left, right)

  private def composeLetterToLetter(
      left: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
      right: SymbolicFiniteTransducer[Guard, Output, Character, ParamValue],
  ): ExactResult[SymbolicFiniteTransducer[
    Guard,
    Output,
    Character,
    ParamValue,
  ]] = {
    // The loop below reads only outputs.head of each move, and it relies on this check to do so.
    if (!left.isLetterToLetter || !right.isLetterToLetter) {
      return ExactResult.Unsupported(
        "composition currently requires two letter-to-letter transducers"
      )
    }

    val leftStates = left.states
    val rightStates = right.states
    // States are numbered with the left state varying slowest: for left states a, b and right
    // states x, y, z, the pair (a, x) gets 0, (a, z) gets 2 and (b, x) gets 3.
    val pairState = leftStates
      .flatMap(leftState =>
        rightStates.map(rightState => (leftState, rightState))
      )
      .zipWithIndex
      .map { case ((leftState, rightState), index) =>
        (leftState, rightState) -> AutomatonState(index)
      }
      .toMap
    val leftBySource = left.transitions.groupBy(_.from)
    val rightBySource = right.transitions.groupBy(_.from)
    val transitions =
      ArrayBuffer.empty[TransducerTransition[Guard, Output]]
    // This is set by the first preimage failure. After that, the loop guards skip all remaining
    // moves, so only that first reason is reported.
    var unsupportedReason = Option.empty[String]

    for {
      leftSource <- leftStates
      if unsupportedReason.isEmpty
      rightSource <- rightStates
      if unsupportedReason.isEmpty
      leftMove <- leftBySource.getOrElse(leftSource, Seq.empty)
      if unsupportedReason.isEmpty
      rightMove <- rightBySource.getOrElse(rightSource, Seq.empty)
      if unsupportedReason.isEmpty
    } {
      val leftOutput = leftMove.outputs.head
      val rightOutput = rightMove.outputs.head
      // One right guard can have several preimages, and each one yields its own transition from
      // the same source pair.
      mixedTheory.preimageGuard(rightMove.guard, leftOutput) match {
        case None =>
          unsupportedReason = Some(
            "the guard/output theory cannot represent a required exact composition preimage"
          )
        case Some(preimages) =>
          preimages.foreach { preimage =>
            if (unsupportedReason.isEmpty) {
              mixedTheory.meet(leftMove.guard, preimage) match {
                // A meet that is None or empty means no input satisfies both guards, so this pair
                // of moves adds no transition.
                case Some(composedGuard)
                    if !mixedTheory.isEmpty(composedGuard) =>
                  transitions +=
                    TransducerTransition(
                      from = pairState(leftSource, rightSource),
                      guard = composedGuard,
                      outputs =
                        Seq(
                          mixedTheory.composeOutputs(
                            rightOutput,
                            leftOutput,
                          )
                        ),
                      to = pairState(leftMove.to, rightMove.to),
                    )
                case _ => ()
              }
            }
          }
      }
    }

    unsupportedReason match {
      case Some(reason) => ExactResult.Unsupported(reason)
      case None =>
        // A pair is final only when both of its states are final, and distinct drops repeated
        // transitions, for example two preimages whose meet gives the same guard.
        ExactResult.Exact(
          SymbolicFiniteTransducer(
            initialState = pairState(left.initialState, right.initialState),
            finalStates =
              (for {
                leftFinal <- left.finalStates
                rightFinal <- right.finalStates
              } yield pairState(leftFinal, rightFinal)).distinct,
            transitions = transitions.toSeq.distinct,
          )
        )
    }
  }
}
