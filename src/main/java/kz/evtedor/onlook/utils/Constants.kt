/*
 * Groups the app's fixed values into nested singleton objects: numeric settings and request codes,
 * event and parameter names, offer prefixes, data keys, notification identifiers and external link
 * strings. None of it holds mutable state or runs logic, and callers read members through paths
 * such as Constants.Values.UPDATE_PERIOD. Values, Offers, Keys, Notification and Links declare
 * const val members, which the compiler copies into each use site. Events uses plain val
 * properties, which are read at runtime instead.
 */
package kz.evtedor.onlook.utils

/**
 * The nested objects are namespaces only, so a new constant should go in the group matching its
 * use to keep lookup paths predictable.
 */
object Constants {


	object Values {
		/**
		 * These two codes differ (100 and 101), so a result handler that compares codes can tell
		 * the two requests apart; a new code should not reuse either value.
		 */
		const val REQUEST_GPS = 100
		const val REQUEST_CODE_LOCATION = 101
		/**
		 * 30 * 1000L evaluates to 30000, and the L suffix makes the whole product a Long, so it
		 * can be passed where a Long is expected without conversion.
		 */
		const val UPDATE_PERIOD = 30 * 1000L
		/**
		 * The string uses the six-digit hex form with a leading #, the form Android's
		 * Color.parseColor accepts.
		 */
		const val DEFAULT_COLOR = "#E65D72"
		const val TRAILS_TYPE_POINT = "point"
		/**
		 * Multiplying a central angle in radians by this radius gives an arc length in kilometers:
		 * for example, 0.01 rad × 6371 = 63.71 km. Because the constant is an Int, it is promoted
		 * to Double when combined with Double math.
		 */
		const val EARTH_RADIUS = 6371         // radius of Earth in kilometers
		/**
		 * Together with MAP_MIN_ZOOM_VALUE this sets the zoom range 2.0 to 20.0 as Floats, and the
		 * minimum must stay below the maximum.
		 */
		const val MAP_MAX_ZOOM_VALUE = 20.0F
		const val MAP_MIN_ZOOM_VALUE = 2.0F
		/**
		 * With MAX_RADIUS_ACCURACY this bounds an accuracy radius to the range 76 to 2000.
		 */
		const val MIN_RADIUS_ACCURACY = 76
		const val MAX_RADIUS_ACCURACY = 2000
		const val OBJECT_REDUCE = 6
		/**
		 * The restricted page holds 5 items against 10 for a full page, so the restricted page is
		 * half the size.
		 */
		const val RESTRICTED_PAGE_SIZE = 5
		const val FULL_PAGE_SIZE = 10
		/**
		 * Each marker type string equals its constant name, so comparing either form gives the
		 * same result.
		 */
		const val MARKER_TYPE_USER = "MARKER_TYPE_USER"
		const val MARKER_TYPE_POINT = "MARKER_TYPE_POINT"
	}

	/**
	 * These members are plain val rather than const val, so none of them can be used where a
	 * compile-time constant is required, such as an annotation argument.
	 */
	object Events {

		/**
		 * Launch
		 */
		val LAUNCH_FIRST_TIME = "Launch_first_time"
		val SESSION_START = "Session_start"

		/**
		 * Intro
		 */
		val FIRST_INTRO_SCREEN_SHOWN = "First intro screen shown"
		val SECOND_INTRO_SCREEN_SHOWN = "Second intro screen shown"
		val THIRD_INTRO_SCREEN_SHOWN = "Third_intro_screen_shown"
		val ONBOARDING_PASSED = "Onboarding_passed"

		/**
		 * Permissions
		 */
		val GEOLOCATION_POPUP_SHOWN = "Geolocation_popup_shown"
		val GEOLOCATION_POPUP_PRESSED = "Geolocation_popup_pressed"
		val CAMERA_POPUP_SHOWN = "Camera_popup_shown"
		val CAMERA_POPUP_PRESSED = "Camera_popup_pressed"
		val CAMERA_ROLL_POPUP_SHOWN = "Camera_roll_popup_shown"
		val CAMERA_ROLL_POPUP_PRESSED = "Camera_roll_popup_pressed"
		val CIRCLE_CREATE_OR_ENTER_SCREEN_SHOWN = "\u0421ircle_create_or_enter_screen shown"
		val CREATE_CIRLCLE_BUTTON_PRESSED = "Create_circle_button_pressed"
		val POPUP_INVITE_FRIEND_SHOWN = "popup_invite_friend_shown"
		val POPUP_ADD_PLACE_SHOWN = "popup_add_place_shown"
		val MAIN_MAP_SHOWN = "Main_map_shown"

		/**
		 * Registration
		 */
		val AUTHORIZATION_SCREEN_SHOWN = "Authorization_screen_shown"
		val AUTHORIZATION_POPUP_SHOWN = "Authorization_popup_shown"
		val FACEBOOK_SIGN_IN_BUTTON_PRESSED = "Facebook_sign_in_button_pressed"
		val FACEBOOK_SIGN_IN_CONFIRM = "Facebook_sign_in_confirm"
		val FACEBOOK_LOG_IN = "Facebook_log_in"
		val PROFILE_NEXT_BUTTON_PRESSED = "Profile_next_button_pressed"
		val AUTHORIZATION_SCREEN_PASSED = "Authorization_screen_passed"
		val AUHTORIZATION_POPUP_PASSED = "Authorization_popup_passed"

		/**
		 * Subscription
		 */
		val SUBSCRIPTION_SCREEN_SHOWN = "subscription_screen_shown"
		val SUBSCRIPTION_SCREEN_CLOSED = "subscription_screen_closed"
		val SUBSCRIPTION_SCREEN_BUY_BUTTON_PRESSED =
			"subscription_screen_buy_button_pressed"
		val SUBSCRIPTION_CANCELED_AFTER_PRESSING_BUY_BUTTON =
			"subscription_canceled_after_pressing_buy_button"
		val RESTORE_SUBSCRIPTION_BUTTON_PRESSED = "restore_subscription_button_pressed"
		val SUBSCRIPTION_RESTORED = "subscription_restored"


		/**
		 * Circle
		 */
		val ADD_CIRCLE_BUTTON_PRESSED = "Add_circle_button_pressed"
		val JOIN_CIRCLE_BUTTON_PRESSED = "Join_circle_button_pressed"
		val ADD_CIRCLE_SCREEN_SHOWN = "Add_circle_screen_shown"
		val ADD_CIRCLE_SCREEN_PASSED = "Add_circle_screen_passed"
		val JOIN_CIRCLE_CODE_SCREEN_SHOWN = "Join_circle_code_screen_shown"
		val JOIN_CIRCLE_CODE_SCREEN_PASSED = "Join_circle_code_screen_passed"
		val JOIN_CIRCLE_QR_CODE_SCREEN_SHOWN = "Join_circle_qr_code_screen_shown"
		val JOIN_CIRCLE_SUCCESSFUL = "Join_circle_successful"
		val EDIT_CIRCLE_SCREEN_SHOWN = "Edit_circle_screen_shown"
		val EDIT_CIRCLE_SCREEN_PASSED = "Edit_circle_screen_passed"
		val DELETE_CIRCLE = "Delete_circle"

		/**
		 * Place
		 */
		val ADD_PLACE_BUTTON_PRESSED = "Add_place_button_pressed"
		val ADD_PLACE_SCREEN_SHOWN = "Add_place_screen_shown"
		val ADD_PLACE_SCREEN_PASSED = "Add_place_screen_passed"
		val PLACE_ICON_CHANGED = "Place_icon_changed"
		val DELETE_PLACE = "Delete_place"
		val PUSH_SWITCH_ARRIVAL = "Push_switch_arrival"
		val PUSH_SWITCH_LEAVING = "Push_switch_leaving"

		/**
		 * Invite
		 */
		val ADD_NEW_MEMBER_BUTTON_PRESSED = "Add_new_member_button_pressed"
		val CIRCLE_CODE_SCREEN_SHOWN = "\u0421ircle_code_screen_shown"
		val CIRCLE_CODES_SCREEN_PASSED = "\u0421ircle_code_screen_passed"
		val CIRCLE_CODE_SCREEN_APP_CLOSED = "circle_code_screen_app_closed"
		val MAIN_MAP_SHOWN_AFTER_CIRCLE_CODE =
			"main_map_shown_after_circle_code_screen"
		val SHARING_UNSUCCESSFUL = "Sharing_unsuccessful"
		val SHARING_SUCCESSFUL = "Sharing_successful"

		/**
		 * Settings
		 */
		val APP_SHARE_PRESSED = "App_share_pressed"
		val SUPPORT_PRESSED = "Support_pressed"
		val PRIVACY_PRESSED = "Privacy_pressed"
		val TERMS_PRESSED = "Terms_pressed"
		val ACCOUNT_SETTINGS_PRESSED = "Account_settings_pressed"
		val PRORFILE_SCREEN_SHOWN = "Profile_screen_shown"
		val PROFILE_SCREEN_PASSED = "Profile_screen_passed"
		val PROFILE_ACCOUNT = "Profile_account"
		val MAP_SETTINGS = "Map_settings"
		val RATE_APP_BUTTON_PRESSED = "Rate_app_button_pressed"
		val RATE_APP_POPUP_SHOWN = "Rate_app_popup_shown"
		val RATE_APP_POPUP_PASSED = "Rate_app_popup_passed"

		/**
		 * Settings
		 */
		val LOCATION_SHARING_SWITCH = "Location_sharing_switch"
		val BATTERY_SHARING_SWITCH = "Battery_sharing_switch"

		/**
		 * Actions
		 */
		val CONTACTS_PERMISSION = "contacts_permission"
		val GEOLOCATION_PERMISSION = "geolocation_permission"
		val CAMERA_PERMISSION = "camera_permission"
		val CAMERA_ROLL_PREMISSION = "camera roll_permission"

		/**
		 * User property
		 */

		val COHORT_DAY = "cohort_day"
		val COHORT_WEEK = "cohort_week"
		val COHORT_MONTH = "cohort_month"
		val INTRO_COMPLETED = "intro_completed"
		val DEFFERED_DEEPLINK = "deffered_deeplink"
		val INVITED_USER = "invited_user"
		val SUBSCRIPTION_STATUS = "subscription status"
		val FRIENDS_INVITED = "friends_invited"
		val CIRCLES_JOINED = "circles_joined"
		val UNIQUE_UESERS_IN_OWN_CIRCLES = "unique_users_in_own_circles"
		val FLOW = "flow"
		val PID = "pid"
		val AGENCY = "agency"
		val CAMPAIGN = "campaign"

		/**
		 * Errors
		 */

		val ERROR = "error"
		val ERROR_PRODUCTS_NOT_LOADED = "products_not_loaded"

		/**
		 * Strings
		 */
		val IGNORING_BATTERY_OPTIMIZATIONS_PROBLEM =
			"ignoringBatteryOptimizationsProblemDevice"

		/**
		 * Event parameters
		 */
		val EVENT_ANSWER = "answer"
		/**
		 * EVENT_GRANTED and EVENT_NOT_GRANTED form a pair of values for one outcome, as do
		 * EVENT_ENTERED and EVENT_NOT_ENTERED, EVENT_YES and EVENT_NO, and EVENT_SUCCESS and
		 * EVENT_FAILED.
		 */
		val EVENT_GRANTED = "granted"
		val EVENT_NOT_GRANTED = "not_granted"
		val EVENT_CODE = "code"
		val EVENT_ENTERED = "entered"
		val EVENT_NOT_ENTERED = "not_entered"
		val EVENT_PICTURE = "picture"
		val EVENT_FEATURES = "features"
		val EVENT_METHOD = "method"
		val EVENT_NAME = "name"
		val EVENT_NO = "no"
		val EVENT_YES = "yes"
		val EVENT_PARAMETER = "parameter"
		val EVENT_SUCCESS = "success"
		val EVENT_FAILED = "failed"
		val EVENT_FROM = "from"

	}

	/**
	 * Each prefix ends in an underscore, so appending more text forms a full identifier; for
	 * example, "month_3_" plus "x" gives "month_3_x".
	 */
	object Offers {
		const val WEEK_1 = "week_1_"
		const val MONTH_1 = "month_1_"
		const val MONTH_3 = "month_3_"
		const val YEAR_1 = "year_1_"
	}

	/**
	 * The three SOS keys have values equal to their constant names, but BROWSER_LINK uses a
	 * camel-case value, so a lookup must use the value and not the name.
	 */
	object Keys {
		const val CREATE_SOS_DATA = "CREATE_SOS_DATA"
		const val SOS_CREATED_DATA = "SOS_CREATED_DATA"
		const val PROFILE_DATA_TO_CREATE_SOS = "PROFILE_DATA_TO_CREATE_SOS"

		const val BROWSER_LINK = "browserLink"
	}

	/**
	 * Reusing one fixed id when passing it to NotificationManager.notify replaces the earlier
	 * notification instead of adding another.
	 */
	object Notification {
		const val NOTIFICATION_CHANNEL = "channel_01"
		const val NOTIFICATION_ID = 111
	}


	/**
	 * The store base string ends with an empty id= query parameter, so appending a package name
	 * completes the store page address.
	 */
	object Links {

		/* Google play */
		const val GP = "https://play.google.com/store/apps/details?id="

		/* Privacy Policy */
		const val PRIVACY_POLICY =
			"https://termsfeed.com/privacy-policy/93216936773592deffdb4fef34170206"

		/* Terms and Conditions */
		const val USAGE_CONDITIONS =
			"https://termsfeed.com/terms-conditions/6cb991dc6caefa85dc2e588128b93d80"

		/* Contact to developers */
		const val CONTACT_TO_DEVELOPERS = "http://developer.example/#contactus"
	}


}
