/*
 * Turns per-frame keypoint output from a pose model into activity metrics for a camera view. A
 * caller hands a KeypointModelOutput to setModelOutput and then calls evaluateModelOutput. That
 * call fills a 3-row pose array (x, y and confidence per BodyPartEnum ordinal) and refreshes
 * visibility every fourth frame. It then compares the pose with a stored previous pose to derive a
 * smoothed movement energy, a score and an energy value, and writes them into the map that
 * getInferenceAttributes returns. All smoothing state lives in fields, so results depend on the
 * order and timing of calls on one instance. checkValidityOfTest reads the same model output into
 * a separate array to test the position of the first keypoint.
 */
package com.pelnorex.poseestimation.mlModel

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import com.pelnorex.poseestimation.BodyPartEnum
import com.pelnorex.poseestimation.EnergyLevelEnum
import com.pelnorex.poseestimation.KeypointModelConfig
import com.pelnorex.poseestimation.RNPoseEstimationCameraView
import com.pelnorex.poseestimation.mapper
import com.pelnorex.poseestimation.modeloutput.KeypointModelOutput
import com.pelnorex.poseestimation.modeloutput.ModelOutput
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The constructor copies output size and threshold from modelConfig and parses its keypoint map at
 * once, so a malformed keypointMap string fails construction rather than a later frame.
 */
class KeypointModel (activity: Activity, private var modelConfig: KeypointModelConfig, private var cameraView: RNPoseEstimationCameraView) : MLModel {

    /**
     * Ordinals double as row indices of every pose array: row 0 holds x, row 1 y and row 2
     * confidence, each row indexed by BodyPartEnum ordinal.
     */
    enum class CoordType {X_POINT, Y_POINT, CONFIDENCE}

    private var modelOutput: KeypointModelOutput? = null

    private var outputW = 0
    private var outputH = 0
    /**
     * Compared against confidences in getUpdatedProbability, while the other checks use
     * THRESHOLD_PART_CONFIDENCE; init sets both from modelConfig.threshold.
     */
    private var threshold = 0.0;
    private val outputAttributes: MutableMap<String, Any> = HashMap()
    private val bodyIndexMap: MutableMap<Int, BodyPartEnum> = HashMap()

    /**
     * The counter is incremented before the modulo check, so visibility runs on the 4th, 8th and
     * 12th call and so on, not on the first.
     */
    private val METADATA_UPDATE_INTERVAL = 4 // Update visibility every 4th frame
    private var visibilityPercentage = 0
    private var bodyProb = 0.0
    private var inferenceCounter = 0

    /**
     * The first evaluated frame returns before updating this, so the second frame's time
     * difference runs from construction.
     */
    private var lastPoseTime: Long = System.currentTimeMillis()
    /**
     * Null until the first evaluated frame; afterwards a separate 3-row array, so updateLastPose
     * copies values into it rather than sharing mPrintPointArray.
     */
    private var lastPose: Array<FloatArray>? = null
    /**
     * Exponential average of frame energy, weighted 9 to 1 toward history, and halved on frames
     * where no body length or too few parts are found.
     */
    private var avgEnergy: Double = 0.0
    private var energyValue: Double = 0.0
    private var activityScore = 0.0
    private var scoreEnabled = true
    /**
     * Running average of body length: each usable frame halves the distance to the new value, so
     * starting from 0.0 a first measure of 120 gives 60.
     */
    private var avgBodyLength = 0.0
    /**
     * Zero means no one-second max-energy window is running; checkMaxHits stamps it when
     * energyValue first reaches 0.75.
     */
    private var maxHitStartTime: Long = 0
    /**
     * Bonus added on top of 0.75. It grows by 0.05 per completed second at max and is cleared as
     * soon as the value leaves 0.75.
     */
    private var hitAdder = 0.0

    private var poseAverageScore = 0.0

    /**
     * Starts from threshold, which is still 0.0 at this point; init overwrites it with the
     * configured value.
     */
    private var THRESHOLD_PART_CONFIDENCE: Double = threshold;
    /**
     * Frame energies are sums of non-negative weighted terms, so at 0.0 the final check in
     * calculateEnergy leaves every result as it is.
     */
    private var THRESHOLD_ENERGY = 0.0;
    private val MINIMUM_VISIBLE_PARTS = 2
    /**
     * Neck appears twice, so averages over this group give the neck twice the pull of each hip,
     * and getUpdatedProbability counts a confident neck as 50 of its 100.
     */
    private val BODY_CENTER =
        arrayOf(BodyPartEnum.neck, BodyPartEnum.neck, BodyPartEnum.lHip, BodyPartEnum.rHip)
    private val BODY_TOP = arrayOf(BodyPartEnum.top, BodyPartEnum.neck)
    private val BODY_LEFT = arrayOf(BodyPartEnum.lElbow, BodyPartEnum.lWrist)
    private val BODY_RIGHT = arrayOf(BodyPartEnum.rElbow, BodyPartEnum.rWrist)
    private val BODY_LEFT_LEG = arrayOf(BodyPartEnum.lKnee, BodyPartEnum.lAnkle)
    private val BODY_RIGHT_LEG = arrayOf(BodyPartEnum.rKnee, BodyPartEnum.rAnkle)
    private val BODY_LEGS =
        arrayOf(BodyPartEnum.lKnee, BodyPartEnum.lAnkle, BodyPartEnum.rKnee, BodyPartEnum.rAnkle)
    /**
     * Part counts are 4 + 2 + 2 + 2 + 2 = 12 for this full set and 4 + 2 + 2 = 8 for the upper
     * set; calculateEnergy compares confident shares against these totals to pick a set.
     */
    private val BODY_GROUPS =
        arrayOf(
            BODY_CENTER,
            BODY_LEFT,
            BODY_RIGHT,
            BODY_LEFT_LEG,
            BODY_RIGHT_LEG,
        )
    /**
     * Weights line up by position with BODY_GROUPS; the upper set's center weight of 10 instead of
     * 5 doubles torso energy when that set is chosen.
     */
    private val BODY_GROUPS_WEIGHT = arrayOf(5, 1, 1, 2, 2)
    private val UPPER_BODY_GROUPS =
        arrayOf(
            BODY_CENTER,
            BODY_LEFT,
            BODY_RIGHT,
        )
    private val UPPER_BODY_GROUPS_WEIGHT = arrayOf(10, 1, 1)
    /**
     * Index 0 is the full-body set and index 1 the upper-body set; BODY_GROUPS_WEIGHT_ARRAY must
     * keep the same order and lengths, since calculateEnergy reads both with the same indices.
     */
    private val BODY_GROUPS_ARRAY = arrayOf(
        BODY_GROUPS,
        UPPER_BODY_GROUPS
    )
    private val BODY_GROUPS_WEIGHT_ARRAY =
        arrayOf(BODY_GROUPS_WEIGHT, UPPER_BODY_GROUPS_WEIGHT)
    private val BODY_BOTTOM = arrayOf(
        BodyPartEnum.lHip,
        BodyPartEnum.rHip
    )
    /**
     * Ten parts whose confident share drives visibilityValue; legs are left out.
     */
    private val BODY_VISIBILITY =
        arrayOf(
            BodyPartEnum.top,
            BodyPartEnum.neck,
            BodyPartEnum.rShoulder,
            BodyPartEnum.rElbow,
            BodyPartEnum.rWrist,
            BodyPartEnum.lShoulder,
            BodyPartEnum.lElbow,
            BodyPartEnum.lWrist,
            BodyPartEnum.rHip,
            BodyPartEnum.lHip
        )

    /**
     * Indexed by a group's position within the active set. UPPER_BODY_GROUPS reuses slots 0..2, which
     * it shares with the first three groups of BODY_GROUPS.
     */
    private var lastGroupXVel = DoubleArray(BODY_GROUPS.size)
    private var lastGroupYVel = DoubleArray(BODY_GROUPS.size)
    private var fileStartTime: Long = System.currentTimeMillis()
    /**
     * Reused every frame: parts absent from bodyIndexMap keep their initial zeros, and
     * calculateActivityScore may overwrite low-confidence entries with previous-pose values.
     */
    var mPrintPointArray : Array<FloatArray>? = null
        private set
    private var mPrintPointArrayTest: Array<FloatArray>? = null
    private var activity: Activity;

    /**
     * Both pose arrays are sized by BodyPartEnum.values(), so every ordinal has a slot even if the
     * keypoint map names fewer parts.
     */
    init {
        this.activity = activity;
        this.outputW = modelConfig.outputW
        this.outputH = modelConfig.outputH
        this.threshold = modelConfig.threshold
        this.THRESHOLD_PART_CONFIDENCE = modelConfig.threshold
        this.cameraView = cameraView
        mPrintPointArray = Array(3) { FloatArray(BodyPartEnum.values().size)}
        mPrintPointArrayTest = Array(3) { FloatArray(BodyPartEnum.values().size)}
        initKeypointMap(modelConfig.keypointMap)
    }

    fun setScoreEnabled(state: Boolean) {
        scoreEnabled = state
    }

    /**
     * Parses a JSON object of part name to model joint index into bodyIndexMap; a later entry with
     * the same index replaces an earlier one.
     */
    fun initKeypointMap(keypointMapString: String) {
        val keypointMap: Map<String, Any> =
            Gson().fromJson(keypointMapString, MutableMap::class.java) as Map<String, Any>
        val entries = keypointMap.entries
        for ((key, value) in entries) {
            // Gson reads untyped JSON numbers into a Map as Double, hence the cast before
            // truncating to Int.
            val jointIndex = (value as Double).toInt()
            bodyIndexMap[jointIndex] = mapper(key)
        }
    }

    /**
     * Passing any other ModelOutput subtype throws ClassCastException here.
     */
    override fun setModelOutput(modelOutput: ModelOutput) {
        this.modelOutput = modelOutput as KeypointModelOutput
    }

    /**
     * Each call processes whatever output was last set; if none was set, the pose keeps its
     * previous contents and the metrics are still recomputed from them.
     */
    override fun evaluateModelOutput() {
        inferenceCounter++
        populateMPrintPointArray(modelOutput, mPrintPointArray)
        val pose: Array<FloatArray> = mPrintPointArray ?: return

        if (inferenceCounter % METADATA_UPDATE_INTERVAL == 0) {
            // Update values less frequently
            calculateVisibility(pose)
        }

        // Order matters: visibility above reads the raw confidences, while calculateActivityScore
        // may replace low-confidence entries in pose with previous-frame values before
        // getPoseAverageScore averages them.
        calculateActivityScore(pose)
        getPoseAverageScore(pose)
        assignVariablesToAttributes()
    }

    /**
     * Overwrites keys in the same map instance that getInferenceAttributes returns, so a holder of
     * that map sees new values after each evaluation; bodyProb is truncated, e.g. 87.9 becomes 87.
     */
    fun assignVariablesToAttributes() {
        outputAttributes["score"] = activityScore
        outputAttributes["avgEnergy"] = avgEnergy
        outputAttributes["energyValue"] = energyValue
        outputAttributes["visibilityPercentage"] = visibilityPercentage
        outputAttributes["bodyProb"] = bodyProb.toInt()
        outputAttributes["poseScore"] = poseAverageScore
    }

    /**
     * Writes confidence for every mapped joint but keeps coordinates only above 0.1; a joint at
     * (40, 55) with confidence 0.08 is stored as (0, 0, 0.08).
     */
    fun populateMPrintPointArray(modelOutput: KeypointModelOutput?, pose: Array<FloatArray>?) {
        if (modelOutput != null) {
            for ((jointID, bodyPart) in bodyIndexMap) {
                val i = bodyPart.ordinal
                val (x, y, confidence) = modelOutput.getXY(jointID)!!
                pose!![CoordType.CONFIDENCE.ordinal][i] = confidence
                if (confidence > 0.1) {
                    pose[CoordType.X_POINT.ordinal][i] = x
                    pose[CoordType.Y_POINT.ordinal][i] = y
                } else {
                    pose[CoordType.X_POINT.ordinal][i] = 0.0F
                    pose[CoordType.Y_POINT.ordinal][i] = 0.0F
                }
            }
            // With exactly 13 mapped joints, neck is overwritten with the shoulder midpoint:
            // shoulders at (80, 50, 0.9) and (120, 54, 0.7) give neck (100, 52, 0.8). A shoulder
            // zeroed for low confidence pulls the midpoint toward the origin.
            if (bodyIndexMap.size == 13) {
                pose!![CoordType.X_POINT.ordinal][BodyPartEnum.neck.ordinal] =
                    (pose[CoordType.X_POINT.ordinal][BodyPartEnum.lShoulder.ordinal] + pose[CoordType.X_POINT.ordinal][BodyPartEnum.rShoulder.ordinal]) / 2.0f
                pose[CoordType.Y_POINT.ordinal][BodyPartEnum.neck.ordinal] =
                    (pose[CoordType.Y_POINT.ordinal][BodyPartEnum.lShoulder.ordinal] + pose[CoordType.Y_POINT.ordinal][BodyPartEnum.rShoulder.ordinal]) / 2.0f
                pose[CoordType.CONFIDENCE.ordinal][BodyPartEnum.neck.ordinal] =
                    (pose[CoordType.CONFIDENCE.ordinal][BodyPartEnum.lShoulder.ordinal] + pose[CoordType.CONFIDENCE.ordinal][BodyPartEnum.rShoulder.ordinal]) / 2.0f
            }
        }
    }

    private fun setPoseValue(
        src_pose: Array<FloatArray>,
        dest_pose: Array<FloatArray>,
        coordType: CoordType,
        bodyPartEnum: BodyPartEnum
    ) {
        dest_pose[coordType.ordinal][bodyPartEnum.ordinal] =
            src_pose[coordType.ordinal][bodyPartEnum.ordinal]
    }

    fun getPoseValue(pose: Array<FloatArray>, coordType: CoordType, bodyPartEnum: BodyPartEnum): Float {
        return pose[coordType.ordinal][bodyPartEnum.ordinal]
    }

    /**
     * Plain mean over the listed parts, with duplicates counted each time and zeroed
     * low-confidence coordinates included.
     */
    private fun getAveragePoseValue(
        bodyGroup: Array<BodyPartEnum>,
        pose: Array<FloatArray>,
        coordType: CoordType
    ): Float {
        var avg = 0.0f
        for (bodyPart in bodyGroup) {
            avg += getPoseValue(pose, coordType, bodyPart)
        }
        avg /= bodyGroup.size
        return avg
    }

    /**
     * Energy is weight times the change in x velocity since the group's previous value, plus 1.8
     * times weight times the current y speed; totals under 1 count as no movement. With weight 2,
     * xVel 0.5, lastXVel 0.1 and yVel -0.2 this gives 0.8 + 0.72 = 1.52 and is kept, while weight
     * 1 gives 0.76 and returns 0.
     */
    private fun calculateEnergyForVelocity(
        xVel: Double,
        yVel: Double,
        lastXVel: Double,
        lastYVel: Double,
        weight: Int
    ): Double {
        Log.d(
            "ENERGY", "ENERGY %d %.2f   %.2f   %.2f   %.2f".format(
                weight,
                xVel,
                lastXVel,
                yVel,
                lastYVel
            )
        )
        // Handle Energy Calculation
        var energy = weight * Math.abs(xVel - lastXVel) + (1.8 * weight * Math.abs(yVel))
        // Check if the energy below minimum moving limit, ignore it.
        if (energy < 1) {
            Log.d("ENERGY", "ENERGY Did not meet the min cal criteria")
            energy = 0.0;
        }
        return energy
    }

    /**
     * Returns the group's mean displacement along one axis in body lengths per second: a 6-unit
     * shift over 50 ms with body length 120 gives 1000 * 6 / 50 / 120 = 1.0.
     */
    private fun calculateVelocityForBodyGroup(
        activeBodyGroup: Array<BodyPartEnum>,
        pose: Array<FloatArray>,
        lastPose: Array<FloatArray>,
        timeDiff: Long,
        avgBodyLength: Double,
        coordType: CoordType
    ): Double {
        // A zero body length would make the division yield Infinity, so the group reports no
        // velocity.
        if (0.0 == avgBodyLength) return 0.0
        return ((1000 * (getAveragePoseValue(activeBodyGroup, pose, coordType)
            - getAveragePoseValue(
            activeBodyGroup, lastPose, coordType
        ))) / timeDiff) / avgBodyLength
    }


    /**
     * Picks the group set with the highest share of confident parts, then sums the weighted
     * energies of the eligible groups in that set, capping the running total at three times the
     * LEVEL5 level.
     */
    private fun calculateEnergy(
        pose: Array<FloatArray>,
        lastPose: Array<FloatArray>,
        timeDiff: Long,
        avgBodyLength: Double
    ): Double {
        var energy = 0.0

        val totalParts = IntArray(BODY_GROUPS_ARRAY.size) { 0 }
        val totalValidParts = IntArray(BODY_GROUPS_ARRAY.size) { 0 }
        var bestGroupLimitCrossed = 0.0
        var activeBodyGroupIndex = 0
        for ((groupSetIndex,bodyGroupArr) in BODY_GROUPS_ARRAY.withIndex()) {
            for (i in bodyGroupArr.indices) {
                for (j in bodyGroupArr[i].indices) {
                    totalParts[groupSetIndex]++
                    if ((getPoseValue(pose,CoordType.CONFIDENCE,bodyGroupArr[i][j]) > THRESHOLD_PART_CONFIDENCE)) {
                            totalValidParts[groupSetIndex]++
                    }
                }
            }
            // A confident neck adds 2 to the numerator here because BODY_CENTER lists it twice.
            val currentGroupLimitCrossed = (totalValidParts[groupSetIndex]*1.0)/totalParts[groupSetIndex]

            // The strict comparison means ties keep the full-body set at index 0. If only the
            // eight upper parts are confident, full gives 8/12 ≈ 0.67 and upper gives 8/8 = 1, so
            // the upper set wins; with nothing confident both ratios are 0 and index 0 stays.
            if (currentGroupLimitCrossed > bestGroupLimitCrossed) {
                activeBodyGroupIndex = groupSetIndex
                bestGroupLimitCrossed = currentGroupLimitCrossed
            }
        }
        val activeBodyGroup = BODY_GROUPS_ARRAY[activeBodyGroupIndex]

        var i = 0
        // Integer division sets the bar: a 4-part group needs 2 confident parts and a 2-part group
        // needs 1.
        for (bodyGroup in activeBodyGroup) {
            // A group needs at least half of its own parts confident. i still advances so that
            // weights and stored velocities stay aligned with group positions.
            if (bodyGroup.count { getPoseValue(pose, CoordType.CONFIDENCE, it) > THRESHOLD_PART_CONFIDENCE } < bodyGroup.size/2) {
                Log.d("ENERGY", "ENERGY Body group not eligible: %d".format(i))
                i++
                continue
            }
            // Weight comes from the chosen set's row, so the center group weighs 5 in the full set
            // and 10 in the upper set.
            val weight = BODY_GROUPS_WEIGHT_ARRAY[activeBodyGroupIndex][i]
            Log.d("ENERGY", "ENERGY Index: %d".format(i))
            val xVel = calculateVelocityForBodyGroup(
                bodyGroup, pose, lastPose, timeDiff, avgBodyLength, CoordType.X_POINT
            )
            val yVel = calculateVelocityForBodyGroup(
                bodyGroup, pose, lastPose, timeDiff, avgBodyLength, CoordType.Y_POINT
            )
            // The stored slot holds the velocity from the last frame in which that slot was
            // eligible, possibly under the other group set, because skipped groups leave their
            // slot untouched.
            val eVal = calculateEnergyForVelocity(xVel, yVel, lastGroupXVel[i], lastGroupYVel[i], weight)
            energy += eVal
            // Check for the total energy to cross the max threshold, if not correct or cap the value
            if (energy > EnergyLevelEnum.LEVEL5.level * 3) {
                // The cap applies to the running sum, so groups processed after it is reached add
                // nothing beyond three times LEVEL5.
                energy = EnergyLevelEnum.LEVEL5.level * 3
            }
            // Stored only for eligible groups; these become lastXVel for the next x-change term,
            // while y uses the current speed alone.
            lastGroupXVel[i] = xVel
            lastGroupYVel[i] = yVel

            i++
        }

        if (energy < THRESHOLD_ENERGY) {
            Log.d("ENERGY", "ENERGY below THRESHOLD_ENERGY")
            energy = 0.0
        }
        return energy
    }

    /**
     * True when at least MINIMUM_VISIBLE_PARTS enum slots have confidence above
     * THRESHOLD_PART_CONFIDENCE.
     */
    private fun checkIfMinPartsLimitCrossed(pose: Array<FloatArray>): Boolean {
        var bodyParts = 0
        for (bodyPartEnum in BodyPartEnum.values()) {
            if ((getPoseValue(pose, CoordType.CONFIDENCE, bodyPartEnum)
                        > THRESHOLD_PART_CONFIDENCE)) {
                bodyParts++
            }
        }
        if (bodyParts < MINIMUM_VISIBLE_PARTS) {
            Log.d("ENERGY", "ENERGY Min part limit did not cross")
            return false
        }
        return true
    }

    /**
     * Maps energy to the first level it exceeds, checked from LEVEL5 down, and scales the points
     * by elapsed seconds. Energy above LEVEL3 but not above LEVEL4 or LEVEL5, over 500 ms, earns 3
     * * 500 / 1000 = 1.5.
     */
    private fun calculateEnergyToScore(energy: Double, timeDiff: Long): Double {
        var score = 0.0
        score = if (energy > EnergyLevelEnum.LEVEL5.level) {
            5.0
        } else if (energy > EnergyLevelEnum.LEVEL4.level) {
            4.0
        } else if (energy > EnergyLevelEnum.LEVEL3.level) {
            3.0
        } else if (energy > EnergyLevelEnum.LEVEL2.level) {
            2.0
        } else if (energy > EnergyLevelEnum.LEVEL1.level) {
            1.0
        } else {
            0.0
        }
        score = score * timeDiff / 1000
        return score
    }

    /**
     * Returns a body-size estimate in pose coordinates, or -1.0 when the neck is not confident, or
     * when the head top is not confident and either hip falls below the threshold.
     */
    private fun calculateBodyLength(pose: Array<FloatArray>): Double {
        var avgBodyLength: Double = -1.0

        if (getPoseValue(pose, CoordType.CONFIDENCE, BodyPartEnum.neck)
                    > THRESHOLD_PART_CONFIDENCE) {
            // Below code checks if top of the head is visible or not, If visible, this is used to calculate the
            // bodylength because  this is more accurate than using the other point.
            if (getPoseValue(pose, CoordType.CONFIDENCE, BodyPartEnum.top)
                        > THRESHOLD_PART_CONFIDENCE) {
                val neckX = getPoseValue(pose, CoordType.X_POINT,BodyPartEnum.neck)
                val neckY = getPoseValue(pose, CoordType.Y_POINT,BodyPartEnum.neck)
                val topX = getPoseValue(pose, CoordType.X_POINT,BodyPartEnum.top)
                val topY = getPoseValue(pose, CoordType.Y_POINT,BodyPartEnum.top)
                // Head-top-to-neck distance times 3 serves as body length: top (100, 40) and neck
                // (100, 70) give 3 * 30 = 90.
                avgBodyLength = 3 * sqrt((topY - neckY).toDouble().pow(2.0) + (topX - neckX).toDouble().pow(2.0))
            } else {
                for (bodyPartEnum in BODY_BOTTOM) {
                    if (getPoseValue(pose, CoordType.CONFIDENCE, bodyPartEnum)
                        < THRESHOLD_PART_CONFIDENCE) {
                        return -1.0;
                    }
                }
                val neckX = getPoseValue(pose, CoordType.X_POINT,BodyPartEnum.neck)
                val neckY = getPoseValue(pose, CoordType.Y_POINT,BodyPartEnum.neck)
                val bottomX = getAveragePoseValue(BODY_BOTTOM, pose, CoordType.X_POINT)
                val bottomY = getAveragePoseValue(BODY_BOTTOM, pose, CoordType.Y_POINT)
                // Without a head top, the distance from neck to hip midpoint is used unscaled:
                // neck (100, 70) and hips averaging (100, 150) give 80.
                avgBodyLength = sqrt((neckY - bottomY).toDouble().pow(2.0) + (neckX - bottomX).toDouble().pow(2.0))
            }
        }
        return avgBodyLength
    }

    /**
     * Copies all three rows for every ordinal, so lastPose becomes an independent snapshot of this
     * frame.
     */
    private fun updateLastPose(pose: Array<FloatArray>, lastPose: Array<FloatArray>) {
        for (bodyPartEnum in BodyPartEnum.values()) {
            setPoseValue(pose, lastPose, CoordType.CONFIDENCE, bodyPartEnum)
            setPoseValue(pose, lastPose, CoordType.X_POINT, bodyPartEnum)
            setPoseValue(pose, lastPose, CoordType.Y_POINT, bodyPartEnum)
        }
    }

    /**
     * The first frame only snapshots the pose. Later frames compute energy only with a usable body
     * length and enough confident parts, and otherwise halve avgEnergy; either way the snapshot,
     * score, time stamp and energyValue are then updated.
     */
    private fun calculateActivityScore(pose: Array<FloatArray>): Double {
        val t = System.currentTimeMillis()
        val timeDiff = t - lastPoseTime
        if (lastPose == null) {
            lastPose = Array(3) { FloatArray(BodyPartEnum.values().size) }
            updateLastPose(pose, lastPose!!)
            return 0.0
        }
        val bodyLength = calculateBodyLength(pose)
        // calculateBodyLength signals failure with -1.0, and a zero length is rejected as well.
        if (-1.0 == bodyLength || 0.0 == bodyLength) {
            Log.d("ENERGY", "ENERGY bodylength not available")
            avgEnergy /= 2.0
        } else if (!checkIfMinPartsLimitCrossed(pose)) {
            Log.d("ENERGY", "ENERGY Min part limit not available")
            avgEnergy /= 2.0
        } else {
            avgBodyLength = (avgBodyLength + bodyLength) / 2
            // Low-confidence parts take their previous coordinates first, so they add zero
            // displacement to the group velocities below.
            setCurrentPoseToLastPoseForBelowThreshold(pose, lastPose!!)
            val energy = calculateEnergy(pose, lastPose!!, timeDiff, avgBodyLength)
            // A frame energy of 10 moves avgEnergy from 0 to 1.0; reaching 90% of a steady level
            // takes about 22 frames.
            avgEnergy = (9 * avgEnergy + energy) / 10
        }
        updateLastPose(pose, lastPose!!)
        // The score grows by level points per second of the smoothed energy, using the same
        // timeDiff as the velocities.
        if (scoreEnabled) {
            activityScore += calculateEnergyToScore(avgEnergy, timeDiff)
        }
        // With scoring off, avgEnergy resets every frame, so energyValue below is computed from 0
        // and the score stays where it was.
        if (!scoreEnabled) {
            avgEnergy = 0.0
        }
        lastPoseTime = t
        energyValue = convertToEnergyValue()
        return activityScore
    }

    /**
     * Works in place on the current pose, so the substituted x, y and confidence also appear in
     * mPrintPointArray and in the next snapshot; a part missing for many frames keeps its earlier
     * position.
     */
    private fun setCurrentPoseToLastPoseForBelowThreshold(
        pose: Array<FloatArray>,
        lastPose: Array<FloatArray>
    ) {
        for (bodyPartEnum in BodyPartEnum.values()) {
            if (getPoseValue(pose,CoordType.CONFIDENCE, bodyPartEnum) < THRESHOLD_PART_CONFIDENCE) {
                // Replace low confidence point with previous point.
                setPoseValue(lastPose, pose, CoordType.X_POINT, bodyPartEnum)
                setPoseValue(lastPose, pose, CoordType.Y_POINT, bodyPartEnum)
                setPoseValue(lastPose, pose, CoordType.CONFIDENCE, bodyPartEnum)
            }
        }
    }

    /**
     * Maps avgEnergy to a 0 to 1 value. At or above LEVEL4 it is 0.75 plus the max-hit bonus;
     * otherwise it is log10(avgEnergy * 6.5 / LEVEL5) floored at 0, so anything below LEVEL5 /
     * 6.5, including 0 where log10 gives negative infinity, yields 0.
     */
    private fun convertToEnergyValue(): Double {
        var value = 0.0
        if (avgEnergy >= EnergyLevelEnum.LEVEL4.level) {
            value = .75
        } else {
            value = Math.log10(avgEnergy * 6.5 / EnergyLevelEnum.LEVEL5.level)
            if (value < 0) value = 0.0
        }
        // Adds a small amount of energy while the user stays at the max energy level.
        if (value == .75) {
            // Exactly 0.75 routes sustained max energy into checkMaxHits; any other value clears
            // the bonus state.
            value = checkMaxHits(value)
        } else {
            hitAdder = 0.0
            maxHitStartTime = 0
        }
        return value
    }

    /**
     * Each completed second at max adds 0.05 and restarts the timer, so after about five seconds
     * 0.75 + 0.25 reaches the 1.0 cap.
     */
    private fun checkMaxHits(value: Double): Double {
        var value = value
        if (0L == maxHitStartTime) {
            maxHitStartTime = System.currentTimeMillis()
        }
        if (System.currentTimeMillis() - maxHitStartTime >= 1000) {
            maxHitStartTime = 0
            hitAdder += .05
        }
        value += hitAdder
        if (value > 1.0) value = 1.0
        return value
    }

    /**
     * Averages a visible-part share and a head-position credit into visibilityPercentage, then
     * smooths bodyProb from the confidence of the center group.
     */
    private fun calculateVisibility(pose: Array<FloatArray>) {
        val visibilityParts = mutableListOf<BodyPartEnum>()
        for (bodyPartEnum in BODY_VISIBILITY) {
            if ((getPoseValue(pose, CoordType.CONFIDENCE, bodyPartEnum)
                        > THRESHOLD_PART_CONFIDENCE)) {
                visibilityParts.add(bodyPartEnum)
            }
        }
        // Scaled by 1.30, so 7 of 10 visible parts give 0.91 and 8 of 10 give 1.04, which is
        // capped to 1.
        var visibilityValue = visibilityParts.size * 1.30 / BODY_VISIBILITY.size
        if (visibilityValue > 1) visibilityValue = 1.0

        val topX = getAveragePoseValue(BODY_TOP, pose, CoordType.X_POINT)
        val topY = getAveragePoseValue(BODY_TOP, pose, CoordType.Y_POINT)
        // The reference point is centred horizontally at 20% of the height, and outputW / 2 is
        // integer division; BODY_TOP averages head top and neck, so zeroed parts drag this point
        // toward the origin.
        val headDistance = sqrt(
            (topY - outputH * 0.20).pow(2.0) + (topX - outputW / 2).toDouble().pow(2.0)
        )
        // For a 192 x 192 output the reference is (96, 38.4) and maxDistance = sqrt(153.6^2 +
        // 96^2) ≈ 181.1.
        val maxDistance = sqrt((outputH * 0.80).pow(2.0) + (outputW / 2.0).pow(2.0))
        var penalty = (headDistance / maxDistance)
        // Ratios under 0.2 earn full credit of 1.0; above that, credit falls linearly as 1.2 -
        // ratio and meets 1.0 at the boundary, so a ratio of 0.5 gives 0.7.
        if (penalty < .20) penalty = 1.0 else penalty = 1.2 - penalty
        var value = penalty + visibilityValue
        // A penalty of 0.7 with visibility 0.91 gives 100 * 1.61 / 2 = 80.5, truncated to 80.
        visibilityPercentage = (100 * value / 2.0).toInt()
        val c_x = getAveragePoseValue(BODY_CENTER, pose, CoordType.X_POINT)
        val c_y = getAveragePoseValue(BODY_CENTER, pose, CoordType.Y_POINT)
        val centerProb = getUpdatedProbability(BODY_CENTER, pose)
        // Smoothed 4 to 1, but only on visibility frames; a fully confident center (100) moves
        // bodyProb from 0 to 20.
        bodyProb = (bodyProb * 4 + centerProb)/5.0
    }

    /**
     * Returns 100 times the fraction of listed entries above threshold, with duplicates counted,
     * so for BODY_CENTER each entry is worth 25.
     */
    private fun getUpdatedProbability(
        bodyAreaToCheck: Array<BodyPartEnum>,
        pose: Array<FloatArray>
    ): Double {
        var bodyProb : Double =0.0;
        for (bodyAreaEnum in bodyAreaToCheck) {
            if (getPoseValue(pose, CoordType.CONFIDENCE,bodyAreaEnum) > threshold)
                bodyProb += 100.0
        }
        return bodyProb/bodyAreaToCheck.size
    }

    /*
        Function: checkValidityOfTest
        Description: Checks that the first keypoint lies within one unit of the expected
                    reference point (18/36 * outputW, 11/36 * outputH).
         return: Boolean : true - if condition satisfied, else false
     */
    override fun checkValidityOfTest(): Boolean {
        // Fills its own array so the test leaves mPrintPointArray untouched; index 0 below is the
        // BodyPartEnum slot with ordinal 0, and a low-confidence point there reads as (0, 0).
        populateMPrintPointArray(modelOutput, mPrintPointArrayTest)
        // The window runs from floor - 1 to ceil + 1: outputW 192 gives centerX 96 and X in [95,
        // 97], while outputH 192 gives centerY ≈ 58.67 and Y in [57, 60].
        val centerX = modelConfig.outputW * 18.0 / 36
        val centerY = modelConfig.outputH * 11.0 / 36

        val minX = floor(centerX)
        val maxX = ceil(centerX)
        val minY = floor(centerY)
        val maxY = ceil(centerY)

        var lenience = 1

        var isCheckSuccess : Boolean = ((minX - lenience <= mPrintPointArrayTest!![CoordType.X_POINT.ordinal][0] && mPrintPointArrayTest!![CoordType.X_POINT.ordinal][0] <= maxX + lenience)
                && (minY - lenience <= mPrintPointArrayTest!![CoordType.Y_POINT.ordinal][0] && mPrintPointArrayTest!![CoordType.Y_POINT.ordinal][0] <= maxY + lenience))

        if(!isCheckSuccess) {
            Log.e("ValidityCheck", "Detected points are :" + mPrintPointArrayTest!![CoordType.X_POINT.ordinal][0] + ", " + mPrintPointArrayTest!![CoordType.Y_POINT.ordinal][0])
        }

        return isCheckSuccess
    }

    /**
     * Returns the live map rather than a copy, and it stays empty until the first
     * evaluateModelOutput.
     */
    override fun getInferenceAttributes(): MutableMap<String, Any> {
        return outputAttributes
    }

    private fun getPoseAverageScore(pose: Array<FloatArray>): Double {
        // Averages confidence over every enum slot, so unmapped parts add their zeros and lower
        // the mean.
        val averageScore = pose[CoordType.CONFIDENCE.ordinal].average()
        // Weighted 0.8 to 0.2 toward history: from 0.5, a frame averaging 0.9 gives 0.58.
        poseAverageScore = (0.8 * poseAverageScore) + (0.2 * averageScore)
        return poseAverageScore
    }

    override fun writeModelOutputToFile(fileName: String) {
        TODO("not implemented")
    }

}
