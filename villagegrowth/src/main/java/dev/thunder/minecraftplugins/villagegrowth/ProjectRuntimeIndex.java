/*
 * Keeps per-project navigation state built from one BuildProject: a map from position to step,
 * three round-robin cursors over the step list (work, path, retarget), and a batched completion
 * pass with its own cursor. The constructor starts every cursor at the project's cursor, wrapped
 * into range. Callers take bounded slices through the nextXCandidates methods. markPlaced moves
 * the work and retarget cursors past the placed step and restarts the completion pass. A
 * completion check calls nextCompletionBatch repeatedly and reports each batch to
 * recordCompletionBatch. Only a full pass in which no batch reported work counts as complete, and
 * matches tells whether the index still fits the project.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.bukkit.Material;

/**
 * Runtime-only navigation state for one BuildProject.
 *
 * <p>Keeps position lookups, independent cursors, completion-pass state and the
 * last cached build anchor outside the project model.</p>
 */
final class ProjectRuntimeIndex {
    private final String projectId;
    private final ProjectStatus status;
    private final List<BuildStep> steps;
    private final Map<BlockPos, BuildStep> stepsByPosition;
    private final Material supportMaterial;

    private int workCursor;
    private int pathCursor;
    private int retargetCursor;
    private int completionCursor;
    private boolean completionPassSawWork;
    private int completionCheckedInPass;
    private int remainingWorkEstimate;

    private BlockPos cachedBuildAnchor;

    private ProjectRuntimeIndex(BuildProject project, Material supportMaterial) {
        this.projectId = project.id();
        this.status = project.status();
        this.steps = project.steps();
        this.supportMaterial = supportMaterial;
        // floorMod keeps the cursor in range even when it is negative: a cursor of -1 over 5 steps
        // gives 4. The max(1, …) avoids dividing by zero, so an empty list gives 0.
        this.workCursor = Math.floorMod(project.cursor(), Math.max(1, steps.size()));
        this.pathCursor = workCursor;
        this.retargetCursor = workCursor;
        this.completionCursor = workCursor;
        this.completionCheckedInPass = 0;
        // The estimate starts at the step count and only goes down, through markPlaced, never
        // below zero.
        this.remainingWorkEstimate = steps.size();

        Map<BlockPos, BuildStep> byPosition = new LinkedHashMap<>();
        for (BuildStep step : steps) {
            // When several steps share a position, the first one in list order wins the lookup.
            byPosition.putIfAbsent(step.position(), step);
        }
        this.stepsByPosition = byPosition;
    }

    static ProjectRuntimeIndex from(BuildProject project, Material supportMaterial) {
        return new ProjectRuntimeIndex(project, supportMaterial);
    }

    /**
     * Compares the id, the status and the whole step list, so any status change or step edit makes
     * the index stale.
     */
    boolean matches(BuildProject project) {
        return projectId.equals(project.id())
                && status == project.status()
                && steps.equals(project.steps());
    }

    Optional<BuildStep> stepAt(BlockPos position) {
        return Optional.ofNullable(stepsByPosition.get(position));
    }

    Material supportMaterial() {
        return supportMaterial;
    }

    Optional<BlockPos> cachedBuildAnchor() {
        return Optional.ofNullable(cachedBuildAnchor);
    }

    void cacheBuildAnchor(BlockPos position) {
        this.cachedBuildAnchor = position;
    }

    void clearBuildAnchor() {
        this.cachedBuildAnchor = null;
    }

    int remainingWorkEstimate() {
        return remainingWorkEstimate;
    }

    int completionCheckedInPass() {
        return completionCheckedInPass;
    }

    int completionTotalSteps() {
        return steps.size();
    }

    void markPlaced(BuildStep expected) {
        // Clearing the anchor and restarting the pass here means a completion pass begun before
        // this placement is never counted as clean.
        remainingWorkEstimate = Math.max(0, remainingWorkEstimate - 1);
        cachedBuildAnchor = null;
        resetCompletionPass();

        // indexOf finds the first equal step; if the step is absent, both cursors stay put.
        // Placing index 4 of 5 wraps both cursors to 0.
        int index = steps.indexOf(expected);
        if (index >= 0 && !steps.isEmpty()) {
            int next = Math.floorMod(index + 1, steps.size());
            workCursor = next;
            retargetCursor = next;
        }
    }

    List<BuildStep> nextWorkCandidates(int maximumPasses) {
        return nextCandidates(maximumPasses, step -> true, CursorType.WORK);
    }

    List<BuildStep> nextPathCandidates(int maximumPasses) {
        return nextCandidates(maximumPasses, GrowthStepRules::fastLanePathStep, CursorType.PATH);
    }

    List<BuildStep> nextRetargetCandidates(int maximumPasses) {
        return nextCandidates(maximumPasses, step -> true, CursorType.RETARGET);
    }

    CompletionBatch nextCompletionBatch(int maximumBlocks) {
        if (steps.isEmpty()) {
            return new CompletionBatch(List.of(), true, 0, 0);
        }

        // Capping at the steps left in the pass keeps each step checked once per pass. With 10
        // steps, 8 already checked and a scan limit of 5, the batch holds 2 and completedPass
        // becomes true.
        int remainingInPass = Math.max(0, steps.size() - completionCheckedInPass);
        int limit = Math.min(BuildBudgetRules.scanLimit(maximumBlocks), remainingInPass);
        List<BuildStep> batch = new ArrayList<>(limit);

        for (int index = 0; index < limit; index++) {
            batch.add(steps.get(completionCursor));
            completionCursor = Math.floorMod(completionCursor + 1, steps.size());
        }

        completionCheckedInPass += batch.size();
        boolean completedPass = completionCheckedInPass >= steps.size();
        return new CompletionBatch(batch, completedPass, completionCheckedInPass, steps.size());
    }

    void resetCompletionPass() {
        completionPassSawWork = false;
        completionCheckedInPass = 0;
        if (!steps.isEmpty()) {
            // Each new completion pass starts where the work cursor now stands.
            completionCursor = Math.floorMod(workCursor, steps.size());
        }
    }

    /**
     * sawWork accumulates across all batches of a pass; the result is decided only on the batch
     * that finishes the pass, and a non-final batch always returns false.
     */
    boolean recordCompletionBatch(boolean sawWork, boolean completedPass) {
        completionPassSawWork = completionPassSawWork || sawWork;
        if (!completedPass) {
            return false;
        }

        boolean completed = !completionPassSawWork;
        resetCompletionPass();
        return completed;
    }

    private List<BuildStep> nextCandidates(int maximumPasses,
                                           Predicate<BuildStep> accepts,
                                           CursorType cursorType) {
        if (steps.isEmpty()) {
            return List.of();
        }

        // The limit never exceeds the step count, so one call visits each step at most once. Steps
        // the predicate rejects still use up scan slots, so path calls can return fewer than limit
        // steps, or none.
        int limit = Math.min(BuildBudgetRules.scanLimit(maximumPasses), steps.size());
        List<BuildStep> candidates = new ArrayList<>();
        int cursor = cursor(cursorType);
        for (int index = 0; index < limit; index++) {
            BuildStep step = steps.get(cursor);
            cursor = Math.floorMod(cursor + 1, steps.size());
            if (accepts.test(step)) {
                candidates.add(step);
            }
        }
        // The cursor is stored just past the last scanned step, so the next call of the same type
        // continues from there.
        setCursor(cursorType, cursor);
        return candidates;
    }

    private int cursor(CursorType type) {
        return switch (type) {
            case WORK -> workCursor;
            case PATH -> pathCursor;
            case RETARGET -> retargetCursor;
        };
    }

    private void setCursor(CursorType type, int value) {
        switch (type) {
            case WORK -> workCursor = value;
            case PATH -> pathCursor = value;
            case RETARGET -> retargetCursor = value;
        }
    }

    private enum CursorType {
        WORK,
        PATH,
        RETARGET
    }

    /**
     * Result of one completion batch: the steps to check, whether this batch ended the pass, and
     * the progress count against the total.
     */
    record CompletionBatch(List<BuildStep> steps,
                           boolean completedPass,
                           int checkedInPass,
                           int totalSteps) {
    }
}
