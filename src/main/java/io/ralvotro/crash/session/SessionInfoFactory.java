/*
 * Builds a SessionInfo snapshot of the device, the app build, SDK state and the custom user at the
 * moment it is called. CreateSessionInfo makes an empty instance and passes it to setHeader.
 * setHeader sets every field from DeviceData, MemoryResource, IdentifierCollector, StateData and
 * CoreContext, so the "unknown" defaults are replaced by whatever those sources return. StateData
 * is read at call time, so the snapshot shows whatever values are set there when the call is made.
 */
package io.ralvotro.crash.session;

import android.content.Context;

import io.ralvotro.core.CoreContext;
import io.ralvotro.core.dump.Resource.memory.MemoryResource;
import io.ralvotro.core.dump.header.DeviceData;
import io.ralvotro.core.logs.IdentifierCollector;
import io.ralvotro.core.util.DateCollector;
import io.ralvotro.crash.common.StateData;

import java.util.Calendar;
import java.util.TimeZone;

public class SessionInfoFactory {

	public static SessionInfo CreateSessionInfo(Context context) {
		SessionInfo sessionInfo = new SessionInfo();

		// setHeader changes the instance it receives and returns that same object, so this
		// assignment keeps the same reference.
		sessionInfo = SessionInfoFactory.setHeader(sessionInfo, context);

		return sessionInfo;
	}

	private static SessionInfo setHeader(SessionInfo sessionInfo, Context context) {

		MemoryResource memoryResource = new MemoryResource();
		DeviceData deviceData = new DeviceData();


		sessionInfo.mId = SessionInfoFactory.getId();
		sessionInfo.custom_user_id = IdentifierCollector.getCustomUserId();
		sessionInfo.custom_user_name = IdentifierCollector.getCustomUserName();
		sessionInfo.custom_user_email = IdentifierCollector.getCustomUserMail();



		sessionInfo.mIMQAVersion = StateData.SDKVersion;
		sessionInfo.mIMQAName = StateData.SDKName;
		sessionInfo.coreVersion = CoreContext.getInstance().getCoreVersion();
		// The two device identifiers come from different places: uuid comes from DeviceData, while
		// deviceId below is copied from StateData.uuid.
		sessionInfo.uuid = deviceData.getDevicesUUID();
		sessionInfo.project_key = StateData.APIKEY;
		sessionInfo.datetime = DateCollector.getDateYYMMDDHHMMSS(context);
		sessionInfo.appversion = deviceData.getAppVersion();
		sessionInfo.osversion = deviceData.getDeviceOs();
		sessionInfo.device = deviceData.getDeviceModel();
		sessionInfo.manufacturer = deviceData.getManufacturer();
		sessionInfo.country = deviceData.getCountryIso();
		sessionInfo.kernelversion = deviceData.getKernelVersion();
		sessionInfo.locale = deviceData.getLocale();
		sessionInfo.carrier = deviceData.getCarrierName();
		sessionInfo.deviceId = StateData.uuid;
		sessionInfo.stage = deviceData.getBuildType();
		sessionInfo.build_id = deviceData.getApplicationId();
		sessionInfo.version_code = deviceData.getVersionCode();
		sessionInfo.version_name = deviceData.getVersionName();
		sessionInfo.architecture = deviceData.getArchitecture();

		sessionInfo.xdpi = deviceData.getXDPI();
		sessionInfo.ydpi = deviceData.getYDPI();

		// The booleans are turned into 1 or 0 to match SessionInfo's int flag fields.
		if (deviceData.isRooted()) {
			sessionInfo.rooted = 1;
		} else {
			sessionInfo.rooted = 0;
		}

		if (memoryResource.isLowMemory()) {
			sessionInfo.sysmemlow = 1;
		} else {
			sessionInfo.sysmemlow = 0;
		}

		return sessionInfo;
	}

	/**
	 * Uses the current time in milliseconds as the session id. The epoch value does not depend on
	 * the time zone, so UTC only fixes the calendar's zone. Two sessions created in the same
	 * millisecond get the same id.
	 */
	private static long getId() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return calendar.getTimeInMillis();
	}
}
