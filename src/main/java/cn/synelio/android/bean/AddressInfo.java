/*
 * Serializable value object that holds a place's province, city, district, address text and
 * coordinates. It can therefore travel as an intent extra, such as the addressInfo result of
 * LiveAddressActivity.
 */
package cn.synelio.android.bean;

import java.io.Serializable;

/**
 * 地址信息：定位结果或地址选择的结果
 */
public class AddressInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String province;
	private String city;
	private String district;
	private String address;
	/**
	 * Unset coordinates stay 0.0, and LiveAddressActivity passes them straight to reverse
	 * geocoding.
	 */
	private double latitude;
	private double longitude;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
