package Valbetec.internal.theories

import Valbetec.spi.BooleanGuardCapability

/** A non-parametric Boolean algebra ready for plain logical use. */
private[Valbetec] trait BooleanAlgebra[Label, Character]
    extends NonParametricAlgebra[Label, Character]
    with BooleanGuardCapability[Label, Character, Unit]
