package Valbetec.spi

/** Allocate one fresh token per theory value. */
final class TheoryOwner private ()

object TheoryOwner:
  /** Return a fresh owner token. */
  def fresh(): TheoryOwner =
    // Tokens carry no state, so only reference identity tells two owners apart.
    new TheoryOwner()
