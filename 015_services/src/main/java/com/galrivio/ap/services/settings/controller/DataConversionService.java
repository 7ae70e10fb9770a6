/*
 * Turns file-manager entries into table rows for a settings screen: getFileRowData copies each
 * FileData into a LogFileObject, sorts the list, cuts out one page and hands each entry to
 * convertFileDataToRowData, which builds the name, size, optional status and date columns. Dates
 * are rendered by formattedDateBasedOnPreference, whose pattern and locale come from a preference
 * JSON string or, when that is absent, from a properties file named by the setting.file.name
 * environment property. formattedDateBasedOnPreferenceAndZoneTime follows the same pattern rules
 * but can render the instant at a given UTC offset.
 */
package com.galrivio.ap.services.settings.controller;

import com.galrivio.ap.components.filemanager.model.FileData;
import com.galrivio.ap.globalformat.core.APDateTimeFormatter;
import com.galrivio.ap.globalformat.core.APDateTimeUtil;
import com.galrivio.ap.globalformat.model.TimeFormatEnum;
import com.galrivio.ap.services.settings.dto.ColumnDataDTO;
import com.galrivio.ap.services.settings.dto.LogFileObject;
import com.galrivio.ap.services.settings.dto.RowDataDTO;
import com.galrivio.ap.services.settings.dto.TableCellDataDTO;
import com.galrivio.ap.services.settings.dto.TableDataTypeEnum;
import com.galrivio.ap.services.settings.service.IAppSettingService;
import com.galrivio.bip.components.i18nl10n.exception.ApI18nL10NInvalidDataException;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class DataConversionService {

	/**
	 * Read only to look up setting.file.name, the path of the fallback properties file used for
	 * date patterns and locale.
	 */
	@Autowired
	private Environment env;
	
	/**
	 * Supplies the localized status labels shown in the extra column of report rows.
	 */
	@Autowired
	private IAppSettingService appSettingService;
	
	/**
	 * Copies, sorts, pages and converts in that order, so pagination always cuts from the sorted
	 * list; a null or empty fileData yields an empty result without error.
	 */
	public List<RowDataDTO> getFileRowData(List<FileData> fileData, String sortAttribute,String sortType, String pageSize, Long pageNo, String mypreferencesetting, boolean isReportFile, String locale) throws IOException, ApI18nL10NInvalidDataException {
		
		List<RowDataDTO> rows = new ArrayList<RowDataDTO>();
		
		List<LogFileObject> fileDataList = new ArrayList<LogFileObject>();
		
		LogFileObject fileObject;
		
		// Only the id, name and size are guarded against null; modified is copied as is.
		if(nullCheckCollectionObject(fileData)) {

			for(FileData file:fileData) {
				
				fileObject = new LogFileObject();
				
				if(file.getId()!=null) 
					fileObject.setId(file.getId());
					
				if(file.getAttributes().getName()!=null) 
					fileObject.setName(file.getAttributes().getName());
				
				fileObject.setModified(file.getAttributes().getModified());
				
				if(file.getAttributes().getSize()!=null) 
					fileObject.setSize(file.getAttributes().getSize());
				
				fileDataList.add(fileObject);

			}
		}
		
		// ASC and any other or missing sortType both sort ascending; only DESC reverses. A null,
		// empty or SORTBYNAME attribute sorts by name, while an attribute other than SORTBYSIZE or
		// SORTBYDATE leaves the list in input order.
		if(sortType!=null && sortType.equalsIgnoreCase("ASC")) {
			
			if(sortAttribute!=null && !sortAttribute.isEmpty() && !sortAttribute.equalsIgnoreCase("SORTBYNAME")) {
				
				if(sortAttribute.equalsIgnoreCase("SORTBYSIZE"))
					Collections.sort(fileDataList, LogFileObject.SizeComparator);
					
				else if(sortAttribute.equalsIgnoreCase("SORTBYDATE"))
					Collections.sort(fileDataList, LogFileObject.ModifiedComparator);
				 
			} else 
				Collections.sort(fileDataList, LogFileObject.NameComparator);
			
		} else if(sortType!=null && sortType.equalsIgnoreCase("DESC")) {
			
			Comparator<LogFileObject> comparator = null;
			
			if(sortAttribute!=null && !sortAttribute.isEmpty() && !sortAttribute.equalsIgnoreCase("SORTBYNAME")) {
				
				if(sortAttribute.equalsIgnoreCase("SORTBYSIZE")) {
					comparator = Collections.reverseOrder(LogFileObject.SizeComparator);
					Collections.sort(fileDataList, comparator);
				} else if(sortAttribute.equalsIgnoreCase("SORTBYDATE")) {
					comparator = Collections.reverseOrder(LogFileObject.ModifiedComparator);
					Collections.sort(fileDataList, comparator);
				}
				 
			} else {
				comparator = Collections.reverseOrder(LogFileObject.NameComparator);
				Collections.sort(fileDataList, comparator);
			}
		} else {
			
			if(sortAttribute!=null && !sortAttribute.isEmpty() && !sortAttribute.equalsIgnoreCase("SORTBYNAME")) {
				
				if(sortAttribute.equalsIgnoreCase("SORTBYSIZE"))
					Collections.sort(fileDataList, LogFileObject.SizeComparator);
					
				else if(sortAttribute.equalsIgnoreCase("SORTBYDATE"))
					Collections.sort(fileDataList, LogFileObject.ModifiedComparator);

			} else
				Collections.sort(fileDataList, LogFileObject.NameComparator);
		}

		// A blank size, "ALL" or a null pageNo returns every row. pageSize must be numeric here,
		// or Long.parseLong throws NumberFormatException.
		if(pageSize!=null && !pageSize.trim().isEmpty() && !pageSize.equalsIgnoreCase("ALL") && pageNo!=null) {
			fileDataList = getFileDataByPagination(fileDataList, Long.parseLong(pageSize), pageNo); 
		}
		
		for (LogFileObject file : fileDataList) {
		
			RowDataDTO rowData = convertFileDataToRowData(file, mypreferencesetting, isReportFile, locale);
			rows.add(rowData);
			
		}
		return rows;
	}

	/**
	 * Takes a zero-based pageNo and returns a new list holding that page's slice of fileData; an
	 * empty or null input gives an empty list.
	 */
	public List<LogFileObject> getFileDataByPagination(List<LogFileObject> fileData,Long pageSize,Long pageNo) {
		
		List<LogFileObject> fileDataList = new ArrayList<LogFileObject>();
		if(fileData != null && !fileData.isEmpty()) {

			// Converted to one-based so that page 1 can be handled separately from the remainder
			// arithmetic below.
			pageNo = pageNo+1;
			if (pageNo == 1) 
			{
				int lastIndex=0;

				// The first page stops at whichever comes first, pageSize or the list end: with 7
				// entries and pageSize 10, indexes 0 to 6 are taken.
				if(pageSize>fileData.size()) {
					lastIndex = fileData.size()-1;
				}else {
					lastIndex = (int)(pageSize-1);	
				}

				for (int i = 0; i <= lastIndex; i++) {
					fileDataList.add(fileData.get(i));
				}
			}
			else {

				// Worked example with 25 entries and pageSize 10: quotient 2, remainder 5.
				// Zero-based page 1 becomes 2, which is not above the quotient, so endIndex is 19
				// and startIndex 10; page 2 becomes 3, so endIndex is 20 + 5 - 1 = 24 and
				// startIndex 20.
				int remainder =  fileData.size() % (int)(pageSize*1);

				int quotient = fileData.size() / (int)(pageSize*1);

				int endIndex=0;

				if(pageNo <= quotient) {
					endIndex = (int)(pageNo*pageSize)-1;
				}else {
					endIndex= (int)(quotient*pageSize)+remainder;
					endIndex--;
				}

				pageNo=pageNo-1;
				// For a page past the end, such as zero-based 5 with 25 entries, startIndex 50
				// exceeds endIndex 24, so the loop adds nothing and the page is empty.
				int startIndex = (int)(pageNo*pageSize);


				for (int i = startIndex; i <= endIndex; i++) {
					fileDataList.add(fileData.get(i));
				}
			}
		}
		return fileDataList;
	}
	
	/**
	 * True only for a non-null collection with at least one element.
	 */
	public <T> Boolean nullCheckCollectionObject(Collection<T> object) {

		if(object != null && !object.isEmpty()) 
			return true;
		else
			return false;
	}
	
	/**
	 * Builds one read-only row whose columns run fileName, size, then status for report files,
	 * then dateModified.
	 */
	public RowDataDTO convertFileDataToRowData(LogFileObject fileData, String mypreferencesetting, boolean isReportFile, String locale) throws IOException, ApI18nL10NInvalidDataException {
		
		RowDataDTO rowData = new RowDataDTO();
		rowData.setRowId(fileData.getId());
		rowData.setRowName(fileData.getName());
		rowData.setCanDelete(false);
		rowData.setCanEdit(false);
		
		List<ColumnDataDTO> columns = new ArrayList<>();
		
		ColumnDataDTO column1;
		ColumnDataDTO column2;
		ColumnDataDTO column3;
		
		TableCellDataDTO cellData1 = new TableCellDataDTO("CellData1", String.valueOf(TableDataTypeEnum.STRING), String.valueOf(TableDataTypeEnum.CHECKBOX),Arrays.asList(fileData.getName()),"Grey" , ApplicationSettingConstants.COLUMN_WIDTH_12,null,null,null,true,"",null);
		
		column1 = new ColumnDataDTO("fileName", cellData1, false, null);
		columns.add(column1);
		
		Integer fileSize = 0;
		
		// Size is shown in kilobytes rounded up: 1500 bytes gives 1500 / 1024 = 1.46, shown as 2;
		// a missing size shows 0.
		if(fileData.getSize()!=null)
			fileSize = (int) Math.ceil(fileData.getSize() / (double) 1024);
		
		TableCellDataDTO cellData2 = new TableCellDataDTO("CellData2",String.valueOf(TableDataTypeEnum.INTEGER),String.valueOf(TableDataTypeEnum.INTEGER),Arrays.asList(fileSize),"Grey" , ApplicationSettingConstants.COLUMN_WIDTH_10,null,null,null,true,"",null);
		
		column2 = new ColumnDataDTO("size", cellData2, false,null);
		columns.add(column2);

		// The modified value is multiplied by 1000 to give epoch milliseconds, which both the
		// formatted text and the cell's raw value use.
		String date = formattedDateBasedOnPreference(String.valueOf(fileData.getModified()*1000), mypreferencesetting, true);
		
		TableCellDataDTO cellData3 = new TableCellDataDTO("CellData3", String.valueOf(TableDataTypeEnum.STRING), String.valueOf(TableDataTypeEnum.DATE), Arrays.asList(fileData.getModified()*1000),"Grey" , ApplicationSettingConstants.COLUMN_WIDTH_7,null,null,null,true,"",date);
		
		column3 = new ColumnDataDTO("dateModified", cellData3,false,null);
		
		// The status column is added before column3, so for reports it sits between size and
		// dateModified.
		if(isReportFile) {
			
			String fileName = fileData.getName().toLowerCase();
			
			String status = appSettingService.getLocaleMessage(locale, null, null, "COMPLETED_LABEL");
			
			// Example: "Report_FAILED.xlsx" lowercases to a match and gets the failed label, while
			// "report_in_progress.csv" keeps the completed label because its extension is neither
			// .pdf nor .xlsx.
			if( (fileName.contains("in_progress") || fileName.contains("failed") ) && (fileName.endsWith(".pdf") || fileName.endsWith(".xlsx") )) {

				// Like the outer test, this one ignores case: "in_progress" in any spelling selects
				// the in-progress label; every other match is labelled failed.
				if(fileName.contains("in_progress")) {
					status = appSettingService.getLocaleMessage(locale, null, null, "IN_PROGRESS");
				}else {
					status = appSettingService.getLocaleMessage(locale, null, null, "FAILED_LABEL");
				}
			}
			
			TableCellDataDTO cellData4 = new TableCellDataDTO("CellData4", String.valueOf(TableDataTypeEnum.STRING), String.valueOf(TableDataTypeEnum.STRING),Arrays.asList(status),"Grey" , ApplicationSettingConstants.COLUMN_WIDTH_12, null, null, null,true,"",null);
			
			ColumnDataDTO column4 = new ColumnDataDTO("status", cellData4, false, null);
			
			columns.add(column4);
		}
		
		columns.add(column3);
		rowData.setColumnData(columns);
		
		return rowData;
	}
	
	public String formattedDateBasedOnPreference(String date, String mypreferencesetting, boolean addTimeFormat) throws IOException {
		
		StringBuffer formattedString = new StringBuffer();
		String locale = null;

		// A non-empty preference string is parsed as JSON and takes precedence over the properties
		// file.
		if(mypreferencesetting!=null && !mypreferencesetting.isEmpty()) {
			
			JSONObject jsonObject = new JSONObject(mypreferencesetting);
			
			String dateFormat = jsonObject.getString("dateFormat");
			
			// In SimpleDateFormat YYYY is the week-based year, so it is swapped for the calendar
			// year yyyy.
			if (dateFormat.contains("YYYY")) 
	            dateFormat = dateFormat.replace("YYYY", "yyyy");
	        
	        formattedString.append(dateFormat);
	        formattedString.append(" ");
	        
	        // When addTimeFormat is false the pattern keeps its trailing space, so the output ends
	        // with a space.
	        if(addTimeFormat) {
	        	String timeFormat= jsonObject.getString("timeFormat");
		          
		        if(timeFormat.trim().equalsIgnoreCase("12-hour")) {
		        	formattedString.append(APDateTimeFormatter.getDateFormatInString(TimeFormatEnum.PURE_TIME_12HOUR_INCLUDE_SECONDS));
		        }
		          else {
		        	  formattedString.append(APDateTimeFormatter.getDateFormatInString(TimeFormatEnum.PURE_TIME_24HOUR_INCLUDE_SECONDS));
		          }
	        }
 
	          // getString throws JSONException if dateFormat, timeFormat (when needed) or
	          // localeValue is missing from the JSON.
	          locale =jsonObject.getString("localeValue");

	          return getFormattedString(formattedString.toString(), date, locale);
			
		} else {
			
			String configPath = getConfigfilePath();
	        
			if(StringUtils.isEmpty(configPath)) {
				
				// Without a configured file only the US date pattern is used, with no time part
				// and a null locale.
				formattedString.append(APDateTimeFormatter.getDateFormatInString(TimeFormatEnum.PURE_DATE_LOCAL_US).trim());
				return getFormattedString(formattedString.toString(), date, locale);
			}
			
			FileInputStream in = new FileInputStream(configPath);
			Properties props = new Properties();
			props.load(in);
			in.close();
			 
			// The properties branch always appends a time pattern, whatever addTimeFormat says,
			// and does not convert YYYY.
			formattedString.append(props.getProperty("SELECTED_DATE_FORMAT").trim());
			formattedString.append(" ");
			
			String timeFormat = props.getProperty("SELECTED_TIME_FORMAT").trim();
			
			if(timeFormat.trim().equalsIgnoreCase("12-hour")) {
	        	formattedString.append(APDateTimeFormatter.getDateFormatInString(TimeFormatEnum.PURE_TIME_12HOUR_INCLUDE_SECONDS));
	        }
	          else {
	        	  formattedString.append(APDateTimeFormatter.getDateFormatInString(TimeFormatEnum.PURE_TIME_24HOUR_INCLUDE_SECONDS));
	          }
			
			locale = props.getProperty("localeValue");
			
			return getFormattedString(formattedString.toString(), date, locale);
			
		}
	}

	/**
	 * Formats the epoch milliseconds in the JVM's default time zone through Calendar; a
	 * non-numeric date throws NumberFormatException.
	 */
	private String getFormattedString(String formattedString, String date, String locale) {
		DateFormat formatter = new SimpleDateFormat(formattedString, APDateTimeUtil.getLocaleForDateTime(locale));
		long milliSeconds = Long.parseLong(date);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime()); 
	}
	
	/**
	 * Returns null when the property is not set, which callers treat the same as an empty path.
	 */
	private String getConfigfilePath() {
		if(env.containsProperty("setting.file.name")) {
			return env.getProperty("setting.file.name");
		}
		return null;
	}
	
	/**
	 * Returns the date and time text for epoch milliseconds, choosing java.time formatting with
	 * the offset when a locale is known and falling back to getFormattedString otherwise.
	 */
	public String formattedDateBasedOnPreferenceAndZoneTime(String date, String myPreferenceSetting, ZoneOffset offset) throws IOException {
		
		// Parsed first, so a non-numeric date fails before any preference or file is read.
		long milliseconds = Long.parseLong(date);
        
        StringBuilder formatBuilder = new StringBuilder();
        String dateFormat = null;
        String timeFormat = null;
        String localeStr = null;

        // The JSON preference is used only when an offset is also supplied; with a null offset the
        // properties file is read even if a preference string exists.
        if (myPreferenceSetting != null && !myPreferenceSetting.isEmpty() && !ObjectUtils.isEmpty(offset)) {
            JSONObject jsonObject = new JSONObject(myPreferenceSetting);
            // optString returns an empty string for a missing key, so an absent localeValue still
            // leads to the java.time branch rather than the null-locale fallback.
            dateFormat = jsonObject.optString("dateFormat");
            if (dateFormat.contains("YYYY")) {
                dateFormat = dateFormat.replace("YYYY", "yyyy");
            }
            timeFormat = jsonObject.optString("timeFormat");
            localeStr = jsonObject.optString("localeValue");
        } else {
            String configPath = getConfigfilePath();
            if (StringUtils.isEmpty(configPath)) {
                return getFormattedString(APDateTimeFormatter.getDateFormatInString(TimeFormatEnum.PURE_DATE_LOCAL_US).trim(), date, null);
            }
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(configPath)) {
                props.load(in);
            }
            // Missing properties fall back to yyyy-MM-dd and "24"; unlike the JSON branch, YYYY
            // here is left unconverted.
            dateFormat = props.getProperty("SELECTED_DATE_FORMAT", "yyyy-MM-dd").trim();
            timeFormat = props.getProperty("SELECTED_TIME_FORMAT", "24").trim();
            localeStr = props.getProperty("localeValue");
        }

        formatBuilder.append(dateFormat).append(" ");
        // Any value other than "12-hour", including the default "24", selects the 24-hour pattern.
        if ("12-hour".equalsIgnoreCase(timeFormat)) {
            formatBuilder.append(APDateTimeFormatter.getDateFormatInString(TimeFormatEnum.PURE_TIME_12HOUR_INCLUDE_SECONDS));
        } else {
            formatBuilder.append(APDateTimeFormatter.getDateFormatInString(TimeFormatEnum.PURE_TIME_24HOUR_INCLUDE_SECONDS));
        }

        // Without a locale, formatting falls back to the default zone and the offset is not
        // applied; with a locale but no offset, the default zone is used as well.
        if (localeStr != null) {
            Locale locale = APDateTimeUtil.getLocaleForDateTime(localeStr);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatBuilder.toString(), locale);
            Instant instant = Instant.ofEpochMilli(milliseconds);
            // The same pattern string is handed to DateTimeFormatter here, so it must use letters
            // that DateTimeFormatter and SimpleDateFormat read alike.
            OffsetDateTime offsetDateTime = offset != null ? instant.atOffset(offset) : OffsetDateTime.ofInstant(instant, ZoneId.systemDefault());
            return formatter.format(offsetDateTime);
        } else {
            return getFormattedString(formatBuilder.toString(), date, null);
        }
	}
}
