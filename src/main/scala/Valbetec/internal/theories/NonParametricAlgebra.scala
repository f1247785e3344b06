package Valbetec.internal.theories

import Valbetec.spi.{GuardTheory, RepresentativeSelection}

/** Non-parametric base layer: no runtime environment at empty-word time. */
private[Valbetec] trait NonParametricAlgebra[Label, Character]
    extends GuardTheory[Label, Character, Unit]
    with RepresentativeSelection[Label, Character]
