/*
 * One transducer edge: source, guard, emitted outputs and target.
 */
package Valbetec.model

final case class TransducerTransition[Guard, Output](from: AutomatonState, guard: Guard, outputs: Seq[Output], to: AutomatonState)
