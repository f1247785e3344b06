package Valbetec.internal.automata

private[Valbetec] object StatePairKey {
  // Packs both ids into one Long and scrambles it with the SplitMix64 finalizer
  def apply(left: Int, right: Int): Long = {
    // Masking right stops a negative value from sign-extending over left's bits.
    val packed = (left.toLong << 32) | (right.toLong & 0xffff_ffffL)
    val first = (packed ^ (packed >>> 30)) * 0xbf58476d1ce4e5b9L
    val second = (first ^ (first >>> 27)) * 0x94d049bb133111ebL
    second ^ (second >>> 31)
  }
}
