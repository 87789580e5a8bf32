/*
 * Holds the rewards screen's state as LiveData and fills it from DataProviderSingleton.
 * getCurrentUser is the entry point: once a user is found or persisted from auth, it starts the
 * rewards, subscriptions, programs and challenges loads and reads the auto-redeem setting. Each
 * load sets its own loaded flag and then calls isViewLoaded, which folds all flags into
 * mViewLoaded. Claim codes are checked for form by validateRewardCode and sent by submitClaimCode,
 * whose outcome reaches observers as Event values.
 */
package com.selnonex.piada.ui.rewards

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.selnonex.piada.data.DataProviderSingleton
import com.selnonex.piada.data.models.Catalog
import com.selnonex.piada.data.models.Challenge
import com.selnonex.piada.data.models.Reward
import com.selnonex.piada.data.models.Subscription
import com.selnonex.piada.data.models.User
import com.selnonex.piada.data.models.UserProgram
import com.selnonex.piada.helpers.Event

import org.joda.time.DateTime

class RewardsViewModel(application: Application) : AndroidViewModel(application) {
    private val context = getApplication<Application>().applicationContext
    private var dataProviderS: DataProviderSingleton = DataProviderSingleton.getInstance(context)

    var mCurrentUser: MutableLiveData<User> = MutableLiveData()
    var mPiadaPointsNumber: MutableLiveData<String> = MutableLiveData()
    var mUserSubscriptions: MutableLiveData<List<Subscription>> = MutableLiveData()
    var mUserRewards: MutableLiveData<List<Reward>> = MutableLiveData()
    var mUserRewardsGrouped: MutableLiveData<List<Pair<String, List<Reward>>>> = MutableLiveData()
    var mUserPrograms: MutableLiveData<List<UserProgram>> = MutableLiveData()
    var mUserPiadaPointsProgram: MutableLiveData<UserProgram> = MutableLiveData()
    var mUserPiadaPointsCatalog: MutableLiveData<Catalog> = MutableLiveData()
    var mChallenges: MutableLiveData<List<Challenge>> = MutableLiveData()

    var mRewardClaimCodeError: MutableLiveData<String> = MutableLiveData()
    /**
     * Success is posted to both this and mRewardCodeClaimedDlg, so two observers each get their
     * own Event for one claim.
     */
    private val mRewardCodeClaimed: MutableLiveData<Event<String>> = MutableLiveData()
    val rewardCodeClaimed: LiveData<Event<String>>
        get() = mRewardCodeClaimed

    private val mRewardCodeClaimedDlg: MutableLiveData<Event<String>> = MutableLiveData()
    val rewardCodeClaimedDlg: LiveData<Event<String>>
        get() = mRewardCodeClaimedDlg

    var mErrorTitle: MutableLiveData<String> = MutableLiveData()
    private val mErrorResponse: MutableLiveData<Event<String>> = MutableLiveData()
    val errorResponse: LiveData<Event<String>>
        get() = mErrorResponse

    private val mClaimErrorResponse: MutableLiveData<Event<String>> = MutableLiveData()
    val claimErrorResponse: LiveData<Event<String>>
        get() = mClaimErrorResponse

    val mEmailConfirmationSent: MutableLiveData<Event<String>> = MutableLiveData()
    val emailConfirmationSent: LiveData<Event<String>>
        get() = mEmailConfirmationSent

    /**
     * These flags start null, which isViewLoaded treats the same as false.
     */
    var mViewLoaded: MutableLiveData<Boolean> = MutableLiveData()
    var mUserLoaded: MutableLiveData<Boolean> = MutableLiveData()
    var mSubscriptionsLoaded: MutableLiveData<Boolean> = MutableLiveData()
    var mProgramLoaded: MutableLiveData<Boolean> = MutableLiveData()
    var mRewardsLoaded: MutableLiveData<Boolean> = MutableLiveData()
    var mChallengesLoaded: MutableLiveData<Boolean> = MutableLiveData()
    var mAutoRedeemReward: MutableLiveData<Boolean> = MutableLiveData()

    fun getCurrentUser() {
        // With a current user the full user is fetched first; without one, a user is persisted
        // from auth instead.
        dataProviderS.getCurrentUser()
            ?.apply {
                dataProviderS.getFullUser { user ->
                    mCurrentUser.value = user
                    mPiadaPointsNumber.value = user?.loyalty_id
                    getRewards()
                    getSubscriptions()
                    getUserPrograms()
                    // Inside apply, this is the user returned by getCurrentUser, not the full user
                    // passed to the callback.
                    getUserLoyaltyStatus(this)
                    getChallenges()
                    mUserLoaded.value = true
                }
            }?: run {
                // A null user or the failure callback both clear the screen's data through
                // resetData.
                dataProviderS.persistUserFromAuth({ user ->
                    user?.run{
                        mCurrentUser.value = this
                        mPiadaPointsNumber.value = loyalty_id
                        getRewards()
                        getSubscriptions()
                        getUserPrograms()
                        getUserLoyaltyStatus(this)
                        getChallenges()
                        mUserLoaded.value = true
                    }?: resetData()
                }, { resetData() })
            }
        // Runs before any callback returns; while mCurrentUser is still null this marks the view
        // loaded at once.
        isViewLoaded()
    }

    /**
     * The check counts characters, not digits: null or "" gives the enter-code message, "12345"
     * gives the 6-digit message, and "123456" or "abcdef" is valid.
     */
    fun validateRewardCode(claim_code: String?): Boolean {
        val emptyString = claim_code == ""
        val emptyError = claim_code == null || emptyString
        val validLength = claim_code?.length == 6
        val valid = !emptyError && validLength

        when {
            emptyError -> mRewardClaimCodeError.value = "Please enter your claim code"
            !validLength -> mRewardClaimCodeError.value = "Please provide a 6 digit code"
        }
        // Only a valid code clears a previously shown error.
        if (valid) mRewardClaimCodeError.value = null
        return valid
    }

    fun submitClaimCode(claim_code: String) {
        // The callbacks use postValue, which may be called off the main thread; on success rewards
        // are reloaded before both success events are posted.
        dataProviderS.claimRewardCode(claim_code, {
            getRewards()
            mRewardCodeClaimed.postValue(Event("Success"))
            mRewardCodeClaimedDlg.postValue(Event("Success"))
        }, { mClaimErrorResponse.postValue(Event(it)) })
    }

    /**
     * Loaded flags, mUserSubscriptions and mAutoRedeemReward are left as they are.
     */
    fun resetData() {
        mUserRewards.value = emptyList()
        mPiadaPointsNumber.value = null
        mCurrentUser.value = null
        mUserPrograms.value = emptyList()
        mUserPiadaPointsCatalog.value = null
        mUserPiadaPointsProgram.value = null
        mUserRewardsGrouped.value = emptyList()
        mChallenges.value = emptyList()
    }

    fun getRewards() {
        dataProviderS.getUserRewards {
            mUserRewards.value = it
            // Rewards are grouped by the key offer_id_campaign_id, so rewards that share both ids
            // form one group.
            val rewardGrouping = HashMap<String, MutableList<Reward>>()
            mUserRewards.value?.forEach { reward ->
                val groupKey = "${reward.offer_id}_${reward.campaign_id}"
                if (rewardGrouping[groupKey] == null) {
                    rewardGrouping[groupKey] = mutableListOf<Reward>()
                }
                // Only when the new reward and the group's first reward both have an expiry is the
                // order compared; otherwise the reward is appended.
                if (reward.expires_at != null && rewardGrouping[groupKey]?.isNotEmpty() == true && rewardGrouping[groupKey]?.first()?.expires_at != null) {
                    // Only the first element is compared, so the front always holds the earliest
                    // expiry but the rest stay unsorted: expiries 5, 3, 4 give [5], then [3, 5],
                    // then [3, 5, 4].
                    if (DateTime.parse(reward.expires_at)
                            .isBefore(
                                DateTime.parse(
                                    rewardGrouping[groupKey]?.first()?.expires_at
                                )
                            )
                    ) {
                        rewardGrouping[groupKey]?.add(0, reward)
                    } else {
                        rewardGrouping[groupKey]?.add(reward)
                    }
                } else {
                    rewardGrouping[groupKey]?.add(reward)
                }
            }
            // The groups come from a HashMap, so their order in the list is not defined.
            mUserRewardsGrouped.value = rewardGrouping.toList()
            mRewardsLoaded.value = true
            isViewLoaded()
        }
    }

    fun getUserPrograms() {
        dataProviderS.getUserPrograms {
            if (it != null) {
                mUserPrograms.value = it
                // Picks the program whose id is piada_points; if none matches, both the program
                // and its catalog become null.
                mUserPiadaPointsProgram.value = mUserPrograms.value?.firstOrNull { it.id == "piada_points"  }
                mUserPiadaPointsCatalog.value = mUserPiadaPointsProgram.value?.catalog
            }
            // The flag is set even when the result is null, so a failed load still lets the view
            // finish loading.
            mProgramLoaded.value = true
            isViewLoaded()
        }
    }

    fun getSubscriptions() {
        dataProviderS.getUserSubscriptions {
            if (it != null) mUserSubscriptions.value = it
            mSubscriptionsLoaded.value = true
            isViewLoaded()
        }
    }

    fun getUserLoyaltyStatus(
        user: User
    ) {
        mAutoRedeemReward.value = user.getUserSetting("auto_redeem_reward")
    }

    fun getChallenges() {
        dataProviderS.getUserChallenges {
            if (it != null)
                mChallenges.value = it
            mChallengesLoaded.value = true
            isViewLoaded()
        }
    }

    fun isViewLoaded() {
        val currentUserIsNotNull = mCurrentUser.value != null
        val userLoaded = mUserLoaded.value == true
        val subscriptionsLoaded = mSubscriptionsLoaded.value == true
        val programLoaded = mProgramLoaded.value == true
        val rewardsLoaded = mRewardsLoaded.value == true
        val challengesLoaded = mChallengesLoaded.value == true

        // With no user the view counts as loaded; with a user every flag must be true, so a
        // finished rewards and programs load with challenges still pending gives false.
        mViewLoaded.value = !currentUserIsNotNull || (
            userLoaded &&
                subscriptionsLoaded &&
                programLoaded &&
                rewardsLoaded &&
                challengesLoaded
            )
    }

    fun resendEmailConfirmation() {
        // These callbacks use setValue, which LiveData only allows on the main thread.
        dataProviderS.resendEmailConfirmation({
            mEmailConfirmationSent.value = Event("Sent")
        }, { mErrorResponse.value = Event(it) })
    }
}
