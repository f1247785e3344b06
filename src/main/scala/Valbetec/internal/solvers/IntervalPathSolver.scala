/*
 * Decides whether a set of interval constraints over integer parameters can hold together, by
 * turning each finite endpoint into a difference edge in a matrix that is closed again after each
 * tightened edge. `assert` normalizes the endpoints and pairs each new lower or upper endpoint
 * with those already recorded for the current value step. It then feeds the resulting edges to the
 * closure and sets a sticky unsatisfiable flag on any negative cycle. `checkSat` only reports that
 * flag. `push` and `pop` save and restore sizes, flags and overwritten cells, and `model`, which
 * needs a prior true `checkSat`, reads each parameter's least value and rebuilds one character per
 * value step.
 */
package Valbetec.internal.solvers

import java.lang.Math.{addExact, multiplyExact, subtractExact}

import scala.collection.mutable

import Valbetec.model.*
import Valbetec.spi.{NamedVariable, RunModel, Solver}

/** Incremental Difference Bound Matrix solver for finite-interval constraints.
  *
  * Finite endpoints of the form `variable + constant` are represented as edges in an
  * all-pairs shortest-path matrix. A synthetic zero vertex anchors constants.
  * Tightening an edge incrementally repairs only paths that pass through that edge.
  *
  * Translating interval endpoints to difference-logic offsets uses `Exact`
  * operations from `java.lang.Math`, so overflow throws an `ArithmeticException`
  * rather than silently wrapping around.
  *
  * Side effects: Allocates and mutates the instance's internal DBM matrix and
  * snapshot stacks.
  */
final private[Valbetec] class IntervalPathSolver extends Solver[Interval, Int, Assignment[Int]]:

  /**
   * Each asserted interval paired with the value-step name that was current when it was asserted;
   * `pop` truncates this list, and `model` groups it by step name.
   */
  private val constraints: mutable.ListBuffer[(Interval, String)] = mutable.ListBuffer.empty
  private val variables: mutable.Set[NamedVariable] = mutable.Set.empty

  /**
   * An endpoint reduced to a vertex name (`x<id>` or the anchor) plus a constant offset.
   */
  private final case class FiniteEndpoint(baseName: String, offset: Long)

  private final class StepEndpoints:
    val lowers: mutable.ArrayBuffer[FiniteEndpoint] = mutable.ArrayBuffer.empty
    val uppers: mutable.ArrayBuffer[FiniteEndpoint] = mutable.ArrayBuffer.empty

  /**
   * Edge meaning vertex `left` minus vertex `right` is at most `bound`, the same convention
   * `matrix(row)(column)` uses.
   */
  private final case class ProjectedBound(left: Int, right: Int, bound: Long)

  /**
   * Old cell value that `pop` writes back.
   */
  private final case class CellChange(row: Int, column: Int, previous: Long)

  /**
   * Sizes and flags captured by `push`; `pop` truncates each trail back to these sizes and
   * restores the rest verbatim.
   */
  private final case class IncrementalSnapshot(
    trailSize: Int,
    vertexCount: Int,
    variableTrailSize: Int,
    constraintCount: Int,
    valueIx: Int,
    currentValueName: String,
    unsatisfiable: Boolean,
    lastCheckResult: Option[Boolean],
  )

  private val stack: mutable.Stack[IncrementalSnapshot] = mutable.Stack.empty
  private val trail: mutable.ArrayBuffer[CellChange] = mutable.ArrayBuffer.empty
  /**
   * One set of packed cell keys per open scope, so each cell is trailed at most once per scope and
   * `pop` can restore its oldest value.
   */
  private val trailedCellsByScope: mutable.Stack[mutable.HashSet[Long]] = mutable.Stack.empty
  private val variableTrail: mutable.ArrayBuffer[NamedVariable] = mutable.ArrayBuffer.empty
  private val endpointsByStep: mutable.HashMap[String, StepEndpoints] = mutable.HashMap.empty
  // `_val@` is the per-character interval value; zero is the synthetic constant anchor.
  private val anchorName: String = "_zero"
  /**
   * A quarter of the Long range, so adding two finite entries below this magnitude cannot overflow
   * before `addFinite` saturates.
   */
  private val infinity: Long = Long.MaxValue / 4
  /**
   * Equals 2^31; as the bound on anchor minus variable it encodes variable >= Int.MinValue.
   */
  private val minimumIntLowerBound: Long = -Int.MinValue.toLong

  // DBM state is initialized lazily.
  private val vertexNames: mutable.ArrayBuffer[String] = mutable.ArrayBuffer.empty
  private val vertexIndices: mutable.HashMap[String, Int] = mutable.HashMap.empty
  /**
   * Starts at 16 by 16 and only grows, by doubling in `ensureCapacity`.
   */
  private var matrix: Array[Array[Long]] = Array.fill(16, 16)(infinity)
  private var dbmInitialized: Boolean = false
  private var unsatisfiable: Boolean = false
  private var lastCheckResult: Option[Boolean] = None
  // Counter that gives each symbolic value step a unique name.
  private var valueIx: Int = 0
  private var currentValueName: String = s"_val@$valueIx"

  /**
   * Called from `push`, so constraints asserted inside a new scope form a new value step.
   */
  private def freshValueName(): String =
    valueIx = CheckedInt.addOrThrow(valueIx, 1, "allocating a fresh interval-solver value")
    currentValueName = s"_val@$valueIx"
    currentValueName

  /**
   * Folds nested `Add` offsets onto one base; for example `Add(2, Add(3, Var(v)))` becomes `x<id>
   * + 5`, while a constant 7 becomes anchor + 7. Infinite endpoints yield None.
   */
  private def normalize(expr: Expr): Option[FiniteEndpoint] =
    expr match {
      case Var(variable) => Some(FiniteEndpoint(s"x${variable.id}", 0L))
      case Const(value) => Some(FiniteEndpoint(anchorName, value.toLong))
      case Add(offset, nested) => normalize(nested).map(endpoint =>
          endpoint.copy(offset = addExact(offset.toLong, endpoint.offset))
        )
      case Infinity(_) => None
      case other => throw new IllegalArgumentException(s"Unsupported expression in interval: $other")
    }

  private def ensureCapacity(required: Int): Unit =
    if required > matrix.length then
      var newCapacity = matrix.length
      // For example, capacity 16 with 17 required becomes 32.
      while newCapacity < required do newCapacity = multiplyExact(newCapacity, 2)
      val expanded = Array.fill(newCapacity, newCapacity)(infinity)
      // Only live vertex rows and columns are copied; the rest stay infinity.
      for row <- 0 until vertexNames.size do
        Array.copy(matrix(row), 0, expanded(row), 0, vertexNames.size)
      matrix = expanded

  private def initializeDBM(): Unit =
    if !dbmInitialized then
      dbmInitialized = true
      // The anchor is therefore vertex 0 whenever the matrix is in use.
      appendVertex(anchorName)

  private def appendVertex(name: String): Int =
    val index = vertexNames.size
    ensureCapacity(index + 1)
    // Clears the whole new row and column, because slots freed by `pop` can still hold old
    // distances.
    for other <- 0 to index do
      matrix(index)(other) = infinity
      matrix(other)(index) = infinity
    matrix(index)(index) = 0L
    vertexNames += name
    vertexIndices.put(name, index)
    index

  private def ensureVertex(name: String): (Int, Boolean) =
    initializeDBM()
    vertexIndices.get(name) match
      case Some(index) => (index, false)
      case None => (appendVertex(name), true)

  /**
   * Saturating addition: an operand at +infinity wins before one at -infinity, and results are
   * clamped to the sentinels.
   */
  private def addFinite(left: Long, right: Long): Long =
    if left >= infinity || right >= infinity then infinity
    else if left <= -infinity || right <= -infinity then -infinity
    else
      val result = left + right
      if result >= infinity then infinity
      else if result <= -infinity then -infinity
      else result

  private def updateCell(row: Int, column: Int, value: Long): Unit =
    // Cells only ever decrease here; the earliest value inside a scope is trailed before the first
    // overwrite.
    if value < matrix(row)(column) then
      // Cells created by the current check/frame are scratch state and must not
      // be resurrected when an enclosing scope is later restored.
      if stack.nonEmpty then
        val retainedVertices = stack.head.vertexCount
        if row < retainedVertices && column < retainedVertices then
          // Packs row and column into one Long; row 1, column 2 gives 2^32 + 2.
          val cellKey = (row.toLong << 32) | (column.toLong & 0xffffffffL)
          val isFirstWriteInScope = trailedCellsByScope.head.add(cellKey)
          if isFirstWriteInScope then trail += CellChange(row, column, matrix(row)(column))
      matrix(row)(column) = value

  /**
   * Returns false when the edge is not tighter. If the new bound plus the reverse path is
   * negative, a cycle is negative and the flag is set; for example, bound -3 with reverse path 2
   * gives -1.
   */
  private def tightenAndClose(source: Int, target: Int, bound: Long): Boolean =
    if bound >= matrix(source)(target) then false
    else if addFinite(bound, matrix(target)(source)) < 0L then
      unsatisfiable = true
      true
    else
      val size = vertexNames.size
      var row = 0
      // Recombine rows through `source -> target` with columns leaving `target`.
      // This is the standard incremental closure step for one tightened DBM edge.
      while row < size do
        val toSource = matrix(row)(source)
        if toSource < infinity then
          val throughNewEdge = addFinite(toSource, bound)
          var column = 0
          while column < size do
            val fromTarget = matrix(target)(column)
            if fromTarget < infinity then
              updateCell(row, column, addFinite(throughNewEdge, fromTarget))
            column += 1
        row += 1
      true

  /**
   * Skips all work once unsatisfiability is known.
   */
  private def applyBoundBatch(bounds: Seq[ProjectedBound]): Unit =
    if !unsatisfiable && !bounds.isEmpty then
      // Multiple endpoint pairs can project to the same DBM cell. Keep the
      // tightest candidate and close each final edge once, instead of propagating
      // through the matrix for every redundant intermediate bound.
      val tightest = mutable.LinkedHashMap.empty[(Int, Int), Long]
      bounds.foreach { projected =>
        val key = (projected.left, projected.right)
        if projected.bound < tightest.getOrElse(key, infinity) then
          tightest.update(key, projected.bound)
      }
      val iterator = tightest.iterator
      // Stops at the first edge that exposes a negative cycle.
      while iterator.hasNext && !unsatisfiable do
        val ((source, target), bound) = iterator.next()
        tightenAndClose(source, target, bound)

  private def projectedBound(
    left: FiniteEndpoint,
    right: FiniteEndpoint,
    bound: Long,
  ): ProjectedBound =
    // Both base names must already be vertices, or the map lookup throws.
    ProjectedBound(vertexIndices(left.baseName), vertexIndices(right.baseName), bound)

  // Asserting an interval projects its finite endpoints into the shared DBM.
  override def assert(constraint: Interval): Unit =
    initializeDBM()
    lastCheckResult = None
    val projected = mutable.ArrayBuffer.empty[ProjectedBound]
    // Variables first seen inside a scope are trailed so pop can forget them.
    constraint.variables.toSeq.sortBy(_.id).foreach { variable =>
      if variables.add(variable) && stack.nonEmpty then variableTrail += variable
      val (index, isNew) = ensureVertex(s"x${variable.id}")
      if isNew then
        val anchor = vertexIndices(anchorName)
        // Each new variable is bounded to the Int range: x minus zero <= Int.MaxValue and zero
        // minus x <= 2^31.
        projected += ProjectedBound(index, anchor, Int.MaxValue.toLong)
        projected += ProjectedBound(anchor, index, minimumIntLowerBound)
    }
    val newLowers = mutable.ArrayBuffer.empty[FiniteEndpoint]
    val newUppers = mutable.ArrayBuffer.empty[FiniteEndpoint]
    var impossible = false
    constraint.left.foreach {
      // A lower bound of +infinity or an upper bound of -infinity makes the interval empty;
      // infinities of the other sign add no edge.
      case Infinity(true) => impossible = true
      case Infinity(false) => ()
      case expression => normalize(expression).foreach(newLowers += _)
    }
    constraint.right.foreach {
      case Infinity(false) => impossible = true
      case Infinity(true) => ()
      case expression => normalize(expression).foreach(newUppers += _)
    }
    // Endpoints are grouped by the current value step; each new endpoint is
    // paired with the endpoints already recorded for that step.
    val step = endpointsByStep.getOrElseUpdate(currentValueName, new StepEndpoints)
    if !impossible then
      val anchorEndpoint = FiniteEndpoint(anchorName, 0L)
      newLowers.foreach { lower =>
        (step.uppers.iterator ++ newUppers.iterator).foreach { upper =>
          // Encodes lower <= upper; lower `x1 + 3` with upper `x2` gives x1 - x2 <= -3.
          projected += projectedBound(lower, upper, subtractExact(upper.offset, lower.offset))
        }
        // Keeps every lower endpoint at or below Int.MaxValue.
        projected += projectedBound(
          lower,
          anchorEndpoint,
          subtractExact(Int.MaxValue.toLong, lower.offset),
        )
      }
      newUppers.foreach { upper =>
        step.lowers.foreach { lower =>
          projected += projectedBound(lower, upper, subtractExact(upper.offset, lower.offset))
        }
        // Keeps every upper endpoint at or above Int.MinValue.
        projected += projectedBound(
          anchorEndpoint,
          upper,
          subtractExact(upper.offset, Int.MinValue.toLong),
        )
      }
    // Endpoints and the constraint are recorded even for an empty interval, so `pop` and `model`
    // see them.
    step.lowers ++= newLowers
    step.uppers ++= newUppers
    constraints += ((constraint, currentValueName))
    if impossible then
      unsatisfiable = true
      return
    // An empty interval returns before this line, so its other bounds are never applied.
    applyBoundBatch(projected.toSeq)

  override def checkSat(): Boolean =
    initializeDBM()
    // No search happens here; closure in `assert` already settled satisfiability.
    val result = !unsatisfiable
    lastCheckResult = Some(result)
    result

  override def push(): Unit =
    initializeDBM()
    // The snapshot holds the outer step name, so `pop` resumes that step after `freshValueName`
    // moves on.
    stack.push(
      IncrementalSnapshot(
        trail.size,
        vertexNames.size,
        variableTrail.size,
        constraints.size,
        valueIx,
        currentValueName,
        unsatisfiable,
        lastCheckResult,
      )
    )
    trailedCellsByScope.push(mutable.HashSet.empty)
    freshValueName()
    lastCheckResult = None

  override def pop(): Unit =
    require(stack.nonEmpty, "No saved DBM state to pop.")
    val snapshot = stack.pop()
    trailedCellsByScope.pop()
    // Undoing from newest to oldest leaves each cell at its value from before the scope.
    while trail.size > snapshot.trailSize do
      val change = trail.remove(trail.size - 1)
      matrix(change.row)(change.column) = change.previous
    // Cells of dropped vertices stay in the matrix; `appendVertex` clears them if the slot is
    // reused.
    while vertexNames.size > snapshot.vertexCount do
      val removed = vertexNames.remove(vertexNames.size - 1)
      vertexIndices.remove(removed)
    while variableTrail.size > snapshot.variableTrailSize do
      val variable = variableTrail.remove(variableTrail.size - 1)
      variables.remove(variable)
    while constraints.size > snapshot.constraintCount do
      val (_, removedStep) = constraints.remove(constraints.size - 1)
      // Drops that step's whole endpoint group, not only the removed constraint's endpoints.
      endpointsByStep.remove(removedStep)
    valueIx = snapshot.valueIx
    currentValueName = snapshot.currentValueName
    unsatisfiable = snapshot.unsatisfiable
    lastCheckResult = snapshot.lastCheckResult

  /**
   * Returns None for infinities and for variables with no value.
   */
  private def evaluateFinite(expression: Expr, parameterValues: Map[NamedVariable, Int]): Option[Long] =
    expression match {
      case Var(variable) => parameterValues.get(variable).map(_.toLong)
      case Const(value) => Some(value.toLong)
      case Add(offset, nested) => evaluateFinite(nested, parameterValues).map(addExact(offset.toLong, _))
      case Infinity(_) => None
      case other => throw new IllegalArgumentException(s"Unsupported expression in interval: $other")
    }

  private def reconstructCharacter(
    intervals: Seq[Interval],
    parameterValues: Map[NamedVariable, Int],
  ): Int =
    // Starts from the full Int range and narrows it by every finite endpoint, evaluated with the
    // model's parameter values.
    var lower = Int.MinValue.toLong
    var upper = Int.MaxValue.toLong
    intervals.foreach { interval =>
      interval.left.foreach {
        case Infinity(true) => throw new IllegalStateException("SAT interval model contains a positive-infinity lower bound")
        case Infinity(false) => ()
        case expression => lower = Math.max(lower, evaluateFinite(expression, parameterValues).get)
      }
      interval.right.foreach {
        case Infinity(false) => throw new IllegalStateException("SAT interval model contains a negative-infinity upper bound")
        case Infinity(true) => ()
        case expression => upper = Math.min(upper, evaluateFinite(expression, parameterValues).get)
      }
    }
    require(lower <= upper, s"Projected SAT model has no witness character in [$lower, $upper]")
    // Prefers 0 when allowed, otherwise the least value; with x1 = 5 and lower bound `x1 + 2`, the
    // range [7, Int.MaxValue] yields 7.
    if lower <= 0L && 0L <= upper then 0 else lower.toInt

  // One witness character is reconstructed per value step from that step's
  // intervals and the parameter values read off the DBM.
  override def model: Option[RunModel[Int, Assignment[Int]]] =
    require(lastCheckResult.contains(true), "Model requested without a SAT result")
    val anchor = vertexIndices(anchorName)
    def parameterValue(variable: NamedVariable): Int =
      val index = vertexIndices(s"x${variable.id}")
      // Anchor minus x is at most this entry, so its negation is the least value x can take.
      val value = -matrix(anchor)(index)
      require(
        value >= Int.MinValue.toLong && value <= Int.MaxValue.toLong,
        s"DBM produced an out-of-domain integer value for $variable: $value",
      )
      value.toInt
    val parameters = variables.iterator.map(variable => variable -> parameterValue(variable)).toMap
    val intervalsByStep = constraints.toSeq.groupMap(_._2)(_._1)
    // Sorts numerically by suffix so `_val@10` follows `_val@2`.
    val steps = constraints.iterator.map(_._2).toVector.distinct
      .sortBy(_.stripPrefix("_val@").toInt)
    val symbols = steps.map { step =>
      reconstructCharacter(intervalsByStep.getOrElse(step, Seq.empty), parameters)
    }
    Some(RunModel(symbols, Assignment(parameters)))

  /**
   * Keeps the allocated matrix; `appendVertex` clears cells again as vertices are re-created.
   */
  def reset(): Unit =
    constraints.clear()
    variables.clear()
    stack.clear()
    trail.clear()
    trailedCellsByScope.clear()
    variableTrail.clear()
    endpointsByStep.clear()
    vertexNames.clear()
    vertexIndices.clear()
    dbmInitialized = false
    unsatisfiable = false
    lastCheckResult = None
    valueIx = 0
    currentValueName = s"_val@$valueIx"
