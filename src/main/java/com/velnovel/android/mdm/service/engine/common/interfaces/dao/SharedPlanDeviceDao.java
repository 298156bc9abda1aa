package com.velnovel.android.mdm.service.engine.common.interfaces.dao;

import com.velnovel.android.mdm.common.sdk.entities.MobileSubscriber;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanGroup;

import java.util.List;

/**
 * The dao for shared plan devices
 *
 */
public interface SharedPlanDeviceDao {
  
  /**
   * Save the Device
   * @param device Shared Plan Device to be saved
   * @return 
   */
  boolean saveDevice(SharedPlanDevice device);
  
  /**
   * Update the device
   * @param device Shared plan device to update
   * @return 
   */
  boolean updateDevice(SharedPlanDevice device);

  /**
   * Delete device
   * @param device
   * @return
   */
  boolean deleteDevice(SharedPlanDevice device);
  
  /**
   * Finds device by name
   * @param deviceNickName
   * @return
   */
  SharedPlanDevice findDeviceByName(String deviceNickName);

	/**
   * Get the device mapped to the Subscriber
   * @param provisionerId provisioner id for shared plan
   * @param subscriber Subscriber for whom we need device
   * @return Returns the mapped device
   */
	SharedPlanDevice findDevice(final String provisionerId,final MobileSubscriber subscriber);
	
	
	/**
   * This method returns all the devices that are in a group
   * @param group group whose devices should be retrieved
   * @return Returns list of devices
   */
  public List<SharedPlanDevice> findDevicesByGroup(SharedPlanGroup group);
}
