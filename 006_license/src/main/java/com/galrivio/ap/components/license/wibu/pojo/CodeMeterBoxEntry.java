/*
 * Holds one CodeMeter license entry as plain Java values. The CMBOXENTRY2 constructor copies a
 * library snapshot, turning its time fields into Date and its runtime version into a String, and
 * leaves the seven product-item option strings null. ReadData.readData then reads the firm and
 * product codes stored here to open an access handle, and fills those option strings through their
 * setters, one call for each option type it meets. Every field has a getter and setter that do no
 * checks, and toString prints the fields one per line for logging.
 */
package com.galrivio.ap.components.license.wibu.pojo;

import com.wibu.CodeMeter.CodeMeter;

import java.util.Arrays;
import java.util.Date;

/**
 * Values change only through the copying constructor or a setter. Getters return the stored
 * references unchanged, including the mutable Date and byte[] objects, so a caller that edits one
 * of those edits this entry.
 */
public class CodeMeterBoxEntry {
	/**
	 * Boxed Long and Integer let a default-constructed entry report null for a value never set,
	 * which stays distinct from a real zero copied from the container.
	 */
	private Long entryfeatureMap;
	private Long entryfiCtrl;
	private Integer entryfirmAccessCounter;

	/**
	 * readData copies this value and entryproductCode into its CMACCESS request to pick the
	 * license to read, so both must hold values before that call.
	 */
	private Long entryfirmCode;
	private String entryfirmItemText;
	private Long entryfirmPreciseTime;
	private Long entryfirmUpdateCounter;
	private Long entrylicenseQuantity;
	private Long entrylicenseQuantityFlags;
	private Long entrylicenseTag;
	private Long entrylicenseTransferUpdateCounter;
	private Long entrylingerTime;
	private Integer entrymaxEncryptionRate;
	private Integer entrymoduleRef;
	/**
	 * Second half of the key that readData uses to open the entry; see entryfirmCode.
	 */
	private Long entryproductCode;
	private Integer entryproductItemRef;
	private Long entrysetEffectivePios;
	private Integer entrytransferBoxMask;

	private Long entrytransferSerialNumber;

	private Long entrytransferStatus;
	private Long entryunitCounter;
	private Long entryusagePeriodLifeTime;
	/**
	 * The Date fields are produced in the CMBOXENTRY2 constructor by calling toJavaDate on the
	 * library's time values; the no-arg constructor leaves them null.
	 */
	private Date entryactivationTime;
	private Date entryexpirationTime;
	private Date entrymaintenancePeriodEnd;
	private Date entrymaintenancePeriodStart;
	private String entryminimumRuntimeVersion;
	/**
	 * Holds the very array taken from the CMBOXENTRY2, not a copy, and getEntryproductItemId
	 * returns that same array, so writing into it changes this entry too.
	 */
	private byte[] entryproductItemId;
	private Date entrytransferBorrowExpirationTime;
	private byte[] entrytransferId;

	private Date entryusagePeriodStartTime;

	/**
	 * Each hex marker is the option type that readData matches against the low 16 bits of a
	 * CMENTRYDATA ctrl word. Only this text option is decoded, as UTF-16LE, while the other six
	 * hold xDump output.
	 */
	private String entryProductItemText; // 0x400
	/**
	 * The xDump format writes each byte with Integer.toHexString and no leading zero. It puts ", "
	 * between bytes, ";" after every sixteenth byte, and ";" at the end. For example, bytes 0x01
	 * and 0x2A give "1, 2a;". A byte of 0x80 or above is widened to int with its sign, so 0x80
	 * shows as ffffff80.
	 */
	private String entryProductItemUserData; // 0x200
	private String entryProductItemProtectedData; // 0x20
	private String entryProductItemExtendedProtectedData; // 0x40
	/**
	 * The accessors keep the lower-case s as in setEntryProductItemsecretData, which is the name
	 * readData calls for type 0x100.
	 */
	private String entryProductItemsecretData; // 0x100
	private String entryProductItemHiddenData; // 0x80
	/**
	 * Holds the usage period option as hex text, not as a Date. It is separate from
	 * entryusagePeriodStartTime and entryusagePeriodLifeTime, which are copied from the box entry
	 * itself.
	 */
	private String entryProductItemUsagePeriod; // 0x800

	/**
	 * Leaves every field null. A caller using this path must at least set the firm code and
	 * product code before passing the object to ReadData.readData.
	 */
	public CodeMeterBoxEntry() {
	}

	/**
	 * Copies the snapshot field by field. entry and each time and version field on it must be
	 * non-null, because each is dereferenced here.
	 */
	public CodeMeterBoxEntry(CodeMeter.CMBOXENTRY2 entry) {
		entryfeatureMap = entry.featureMap;
		entryfiCtrl = entry.fiCtrl;
		entryfirmAccessCounter = entry.firmAccessCounter;

		entryfirmCode = entry.firmCode;
		entryfirmItemText = entry.firmItemText;
		entryfirmPreciseTime = entry.firmPreciseTime;
		entryfirmUpdateCounter = entry.firmUpdateCounter;
		entrylicenseQuantity = entry.licenseQuantity;
		entrylicenseQuantityFlags = entry.licenseQuantityFlags;
		entrylicenseTag = entry.licenseTag;
		entrylicenseTransferUpdateCounter = entry.licenseTransferUpdateCounter;
		entrylingerTime = entry.lingerTime;
		entrymaxEncryptionRate = entry.maxEncryptionRate;
		entrymoduleRef = entry.moduleRef;
		entryproductCode = entry.productCode;
		entryproductItemRef = entry.productItemRef;
		entrysetEffectivePios = entry.setEffectivePios;
		entrytransferBoxMask = entry.transferBoxMask;

		entrytransferSerialNumber = entry.transferSerialNumber;

		entrytransferStatus = entry.transferStatus;
		entryunitCounter = entry.unitCounter;
		entryusagePeriodLifeTime = entry.usagePeriodLifeTime;
		// Each time value is converted on its own with toJavaDate, so a conversion failure stops
		// construction before the later fields are assigned.
		entryactivationTime = (entry.activationTime).toJavaDate();
		entryexpirationTime = (entry.expirationTime).toJavaDate();
		entrymaintenancePeriodEnd = (entry.maintenancePeriodEnd).toJavaDate();
		entrymaintenancePeriodStart = (entry.maintenancePeriodStart).toJavaDate();
		// Stores the version's toString result, so later changes to the library object do not
		// reach this field.
		entryminimumRuntimeVersion = entry.minimumRuntimeVersion.toString();
		// Array fields are assigned by reference; productItemId and transferId stay shared with
		// the CMBOXENTRY2 they came from.
		entryproductItemId = entry.productItemId;
		entrytransferBorrowExpirationTime = (entry.transferBorrowExpirationTime).toJavaDate();
		entrytransferId = entry.transferId;
		entryusagePeriodStartTime = (entry.usagePeriodStartTime).toJavaDate();

		// The option strings start null. readData only calls a setter for option types it actually
		// finds, so a null here afterwards means no option of that type was read. A type that
		// appears more than once ends with the last value read.
		entryProductItemText = null;
		entryProductItemUserData = null;
		entryProductItemProtectedData = null;
		entryProductItemExtendedProtectedData = null;
		entryProductItemHiddenData = null;
		entryProductItemUsagePeriod = null;
		entryProductItemsecretData = null;
	}

	public Long getEntryfeatureMap() {
		return entryfeatureMap;
	}

	public void setEntryfeatureMap(Long entryfeatureMap) {
		this.entryfeatureMap = entryfeatureMap;
	}

	public Long getEntryfiCtrl() {
		return entryfiCtrl;
	}

	public void setEntryfiCtrl(Long entryfiCtrl) {
		this.entryfiCtrl = entryfiCtrl;
	}

	public Integer getEntryfirmAccessCounter() {
		return entryfirmAccessCounter;
	}

	public void setEntryfirmAccessCounter(Integer entryfirmAccessCounter) {
		this.entryfirmAccessCounter = entryfirmAccessCounter;
	}

	public Long getEntryfirmCode() {
		return entryfirmCode;
	}

	public void setEntryfirmCode(Long entryfirmCode) {
		this.entryfirmCode = entryfirmCode;
	}

	public String getEntryfirmItemText() {
		return entryfirmItemText;
	}

	public void setEntryfirmItemText(String entryfirmItemText) {
		this.entryfirmItemText = entryfirmItemText;
	}

	public Long getEntryfirmPreciseTime() {
		return entryfirmPreciseTime;
	}

	public void setEntryfirmPreciseTime(Long entryfirmPreciseTime) {
		this.entryfirmPreciseTime = entryfirmPreciseTime;
	}

	public Long getEntryfirmUpdateCounter() {
		return entryfirmUpdateCounter;
	}

	public void setEntryfirmUpdateCounter(Long entryfirmUpdateCounter) {
		this.entryfirmUpdateCounter = entryfirmUpdateCounter;
	}

	public Long getEntrylicenseQuantity() {
		return entrylicenseQuantity;
	}

	public void setEntrylicenseQuantity(Long entrylicenseQuantity) {
		this.entrylicenseQuantity = entrylicenseQuantity;
	}

	public Long getEntrylicenseQuantityFlags() {
		return entrylicenseQuantityFlags;
	}

	public void setEntrylicenseQuantityFlags(Long entrylicenseQuantityFlags) {
		this.entrylicenseQuantityFlags = entrylicenseQuantityFlags;
	}

	public Long getEntrylicenseTag() {
		return entrylicenseTag;
	}

	public void setEntrylicenseTag(Long entrylicenseTag) {
		this.entrylicenseTag = entrylicenseTag;
	}

	public Long getEntrylicenseTransferUpdateCounter() {
		return entrylicenseTransferUpdateCounter;
	}

	public void setEntrylicenseTransferUpdateCounter(Long entrylicenseTransferUpdateCounter) {
		this.entrylicenseTransferUpdateCounter = entrylicenseTransferUpdateCounter;
	}

	public Long getEntrylingerTime() {
		return entrylingerTime;
	}

	public void setEntrylingerTime(Long entrylingerTime) {
		this.entrylingerTime = entrylingerTime;
	}

	public Integer getEntrymaxEncryptionRate() {
		return entrymaxEncryptionRate;
	}

	public void setEntrymaxEncryptionRate(Integer entrymaxEncryptionRate) {
		this.entrymaxEncryptionRate = entrymaxEncryptionRate;
	}

	public Integer getEntrymoduleRef() {
		return entrymoduleRef;
	}

	public void setEntrymoduleRef(Integer entrymoduleRef) {
		this.entrymoduleRef = entrymoduleRef;
	}

	public Long getEntryproductCode() {
		return entryproductCode;
	}

	public void setEntryproductCode(Long entryproductCode) {
		this.entryproductCode = entryproductCode;
	}

	public Integer getEntryproductItemRef() {
		return entryproductItemRef;
	}

	public void setEntryproductItemRef(Integer entryproductItemRef) {
		this.entryproductItemRef = entryproductItemRef;
	}

	public Long getEntrysetEffectivePios() {
		return entrysetEffectivePios;
	}

	public void setEntrysetEffectivePios(Long entrysetEffectivePios) {
		this.entrysetEffectivePios = entrysetEffectivePios;
	}

	public Integer getEntrytransferBoxMask() {
		return entrytransferBoxMask;
	}

	public void setEntrytransferBoxMask(Integer entrytransferBoxMask) {
		this.entrytransferBoxMask = entrytransferBoxMask;
	}

	public Long getEntrytransferSerialNumber() {
		return entrytransferSerialNumber;
	}

	public void setEntrytransferSerialNumber(Long entrytransferSerialNumber) {
		this.entrytransferSerialNumber = entrytransferSerialNumber;
	}

	public Long getEntrytransferStatus() {
		return entrytransferStatus;
	}

	public void setEntrytransferStatus(Long entrytransferStatus) {
		this.entrytransferStatus = entrytransferStatus;
	}

	public Long getEntryunitCounter() {
		return entryunitCounter;
	}

	public void setEntryunitCounter(Long entryunitCounter) {
		this.entryunitCounter = entryunitCounter;
	}

	public Long getEntryusagePeriodLifeTime() {
		return entryusagePeriodLifeTime;
	}

	public void setEntryusagePeriodLifeTime(Long entryusagePeriodLifeTime) {
		this.entryusagePeriodLifeTime = entryusagePeriodLifeTime;
	}

	public Date getEntryactivationTime() {
		return entryactivationTime;
	}

	public void setEntryactivationTime(Date entryactivationTime) {
		this.entryactivationTime = entryactivationTime;
	}

	public Date getEntryexpirationTime() {
		return entryexpirationTime;
	}

	public void setEntryexpirationTime(Date entryexpirationTime) {
		this.entryexpirationTime = entryexpirationTime;
	}

	public Date getEntrymaintenancePeriodEnd() {
		return entrymaintenancePeriodEnd;
	}

	public void setEntrymaintenancePeriodEnd(Date entrymaintenancePeriodEnd) {
		this.entrymaintenancePeriodEnd = entrymaintenancePeriodEnd;
	}

	public Date getEntrymaintenancePeriodStart() {
		return entrymaintenancePeriodStart;
	}

	public void setEntrymaintenancePeriodStart(Date entrymaintenancePeriodStart) {
		this.entrymaintenancePeriodStart = entrymaintenancePeriodStart;
	}

	public String getEntryminimumRuntimeVersion() {
		return entryminimumRuntimeVersion;
	}

	public void setEntryminimumRuntimeVersion(String entryminimumRuntimeVersion) {
		this.entryminimumRuntimeVersion = entryminimumRuntimeVersion;
	}

	public byte[] getEntryproductItemId() {
		return entryproductItemId;
	}

	public void setEntryproductItemId(byte[] entryproductItemId) {
		this.entryproductItemId = entryproductItemId;
	}

	public Date getEntrytransferBorrowExpirationTime() {
		return entrytransferBorrowExpirationTime;
	}

	public void setEntrytransferBorrowExpirationTime(Date entrytransferBorrowExpirationTime) {
		this.entrytransferBorrowExpirationTime = entrytransferBorrowExpirationTime;
	}

	public byte[] getEntrytransferId() {
		return entrytransferId;
	}

	public void setEntrytransferId(byte[] entrytransferId) {
		this.entrytransferId = entrytransferId;
	}

	public Date getEntryusagePeriodStartTime() {
		return entryusagePeriodStartTime;
	}

	public void setEntryusagePeriodStartTime(Date entryusagePeriodStartTime) {
		this.entryusagePeriodStartTime = entryusagePeriodStartTime;
	}

	public String getEntryProductItemText() {
		return entryProductItemText;
	}

	/**
	 * readData passes the whole option buffer decoded as UTF-16LE, so each pair of bytes becomes
	 * one character and the string length is about half the buffer length.
	 */
	public void setEntryProductItemText(String entryProductItemText) {
		this.entryProductItemText = entryProductItemText;
	}

	public String getEntryProductItemUserData() {
		return entryProductItemUserData;
	}

	public void setEntryProductItemUserData(String entryProductItemUserData) {
		this.entryProductItemUserData = entryProductItemUserData;
	}

	public String getEntryProductItemProtectedData() {
		return entryProductItemProtectedData;
	}

	/**
	 * Receives xDump text, not raw bytes, so callers must parse the hex groups back if they need
	 * the bytes.
	 */
	public void setEntryProductItemProtectedData(String entryProductItemProtectedData) {
		this.entryProductItemProtectedData = entryProductItemProtectedData;
	}

	public String getEntryProductItemExtendedProtectedData() {
		return entryProductItemExtendedProtectedData;
	}

	public void setEntryProductItemExtendedProtectedData(String entryProductItemExtendedProtectedData) {
		this.entryProductItemExtendedProtectedData = entryProductItemExtendedProtectedData;
	}

	public String getEntryProductItemHiddenData() {
		return entryProductItemHiddenData;
	}

	public void setEntryProductItemHiddenData(String entryProductItemHiddenData) {
		this.entryProductItemHiddenData = entryProductItemHiddenData;
	}

	public String getEntryProductItemUsagePeriod() {
		return entryProductItemUsagePeriod;
	}

	public void setEntryProductItemUsagePeriod(String entryProductItemUsagePeriod) {
		this.entryProductItemUsagePeriod = entryProductItemUsagePeriod;
	}

	public String getEntryProductItemsecretData() {
		return entryProductItemsecretData;
	}

	public void setEntryProductItemsecretData(String entryProductItemsecretData) {
		this.entryProductItemsecretData = entryProductItemsecretData;
	}

	/**
	 * Builds a multi-line dump: a title and a dashed rule, then name=value pairs separated by ", "
	 * and a newline, then a closing rule. A null field appears as the word null. The two byte
	 * arrays go through Arrays.toString, so their contents print as signed decimal lists such as
	 * [1, -2] rather than an array identity.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The final pair, entryProductItemUsagePeriod, has no trailing comma and is followed
		// straight by the closing rule, so a new field added at the end must take over that
		// position.
		builder.append("CodeMeterBoxEntry \n---------------------------------------------------------------------------------------\n")
				.append("entryfeatureMap=").append(entryfeatureMap).append(", \n").append("entryfiCtrl=")
				.append(entryfiCtrl).append(", \n").append("entryfirmAccessCounter=").append(entryfirmAccessCounter)
				.append(", \n").append("entryfirmCode=").append(entryfirmCode).append(", \n")
				.append("entryfirmItemText=").append(entryfirmItemText).append(", \n").append("entryfirmPreciseTime=")
				.append(entryfirmPreciseTime).append(", \n").append("entryfirmUpdateCounter=")
				.append(entryfirmUpdateCounter).append(", \n").append("entrylicenseQuantity=")
				.append(entrylicenseQuantity).append(", \n").append("entrylicenseQuantityFlags=")
				.append(entrylicenseQuantityFlags).append(", \n").append("entrylicenseTag=").append(entrylicenseTag)
				.append(", \n").append("entrylicenseTransferUpdateCounter=")
				.append(entrylicenseTransferUpdateCounter).append(", \n").append("entrylingerTime=")
				.append(entrylingerTime).append(", \n").append("entrymaxEncryptionRate=").append(entrymaxEncryptionRate)
				.append(", \n").append("entrymoduleRef=").append(entrymoduleRef).append(", \n")
				.append("entryproductCode=").append(entryproductCode).append(", \n").append("entryproductItemRef=")
				.append(entryproductItemRef).append(", \n").append("entrysetEffectivePios=")
				.append(entrysetEffectivePios).append(", \n").append("entrytransferBoxMask=")
				.append(entrytransferBoxMask).append(", \n").append("entrytransferSerialNumber=")
				.append(entrytransferSerialNumber).append(", \n").append("entrytransferStatus=")
				.append(entrytransferStatus).append(", \n").append("entryunitCounter=").append(entryunitCounter)
				.append(", \n").append("entryusagePeriodLifeTime=").append(entryusagePeriodLifeTime).append(", \n")
				.append("entryactivationTime=").append(entryactivationTime).append(", \n")
				.append("entryexpirationTime=").append(entryexpirationTime).append(", \n")
				.append("entrymaintenancePeriodEnd=").append(entrymaintenancePeriodEnd).append(", \n")
				.append("entrymaintenancePeriodStart=").append(entrymaintenancePeriodStart).append(", \n")
				.append("entryminimumRuntimeVersion=").append(entryminimumRuntimeVersion).append(", \n")
				.append("entryproductItemId=").append(Arrays.toString(entryproductItemId)).append(", \n")
				.append("entrytransferBorrowExpirationTime=").append(entrytransferBorrowExpirationTime).append(", \n")
				.append("entrytransferId=").append(Arrays.toString(entrytransferId)).append(", \n")
				.append("entryusagePeriodStartTime=").append(entryusagePeriodStartTime).append(", \n")
				.append("entryProductItemText=").append(entryProductItemText).append(", \n")
				.append("entryProductItemUserData=").append(entryProductItemUserData).append(", \n")
				.append("entryProductItemProtectedData=").append(entryProductItemProtectedData).append(", \n")
				.append("entryProductItemExtendedProtectedData=").append(entryProductItemExtendedProtectedData)
				.append(", \n").append("entryProductItemsecretData=").append(entryProductItemsecretData).append(", \n")
				.append("entryProductItemHiddenData=").append(entryProductItemHiddenData).append(", \n")
				.append("entryProductItemUsagePeriod=").append(entryProductItemUsagePeriod)
				.append("\n----------------------------------------------------------------------------------------");
		return builder.toString();
	}

}
