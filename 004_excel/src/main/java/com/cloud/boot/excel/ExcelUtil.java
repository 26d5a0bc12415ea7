/*
 * Wraps EasyExcel reading and XLSX writing, and adds annotation-driven checking of row objects.
 * The readers stream rows into a caller's listener or return them as a list. verification reads
 * each field through its getter, applies the ExcelVerification rules found on the field or its
 * class, writes trimmed or formatted values into a fresh instance, and records failing columns
 * through putError. putError keeps a comma-separated error text on that instance through setError
 * and getError, which it looks up on the row class's direct superclass.
 */
package com.cloud.boot.excel;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.metadata.BaseRowModel;
import com.alibaba.excel.metadata.Sheet;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.cloud.boot.excel.target.ExcelTabel;
import com.cloud.boot.excel.target.ExcelVerification;
import com.cloud.boot.util.card.IdCardUtil;
import com.cloud.boot.util.date.DateTime;
import com.cloud.boot.util.uuid.JUUID;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ExcelUtil {
    public static void readExcel(InputStream inputStream, Class<?> classz, AnalysisEventListener analysisEventListener) {
        ExcelReader excelReader = new ExcelReader(inputStream, classz, analysisEventListener);
        // Sheet(1, 1, ...) means the first sheet with one header row skipped, so data starts on
        // the second row.
        excelReader.read(new Sheet(1, 1, (Class<? extends BaseRowModel>) classz));    //第一sheet，跳过标题行
    }

    public static void readExcel(InputStream inputStream, Class<?> classz, AnalysisEventListener analysisEventListener, boolean trim) {
        ExcelReader excelReader = new ExcelReader(inputStream, classz, analysisEventListener, trim);
        // The trim flag is passed unchanged to the ExcelReader constructor; sheet selection is the
        // same as the overload above.
        excelReader.read(new Sheet(1, 1, (Class<? extends BaseRowModel>) classz));    //第一sheet，跳过标题行
    }

    public static void readBySax(InputStream inputStream, Sheet sheet, AnalysisEventListener analysisEventListener) {
        // The caller's Sheet picks the sheet and header rows; the stream is wrapped in a buffer
        // before the SAX read.
        EasyExcelFactory.readBySax(new BufferedInputStream(inputStream), sheet, analysisEventListener);
    }

    public static List<Object> read(InputStream inputStream, Sheet sheet) {
        // Unlike the listener-based readers, this collects every row of the given sheet in memory
        // and returns them together.
        return EasyExcelFactory.read(inputStream, sheet);
    }

    /**
     * Checks the fields of an ExcelTabel row against their ExcelVerification rules and
     * returns a new instance holding the trimmed/formatted values and any error messages.
     */
    @SuppressWarnings("unchecked")
    public static <T> T verification(Serializable res) {
    	Class<? extends Serializable> clazz=res.getClass();
    	// Only direct subclasses pass, and the test compares simple names, so any superclass whose
    	// simple name matches is accepted; anything else returns null.
    	if(!clazz.getSuperclass().getSimpleName().equals(ExcelTabel.class.getSimpleName())) {
    		return null;
    	}
    	T target =null;
		try {
			// Needs an accessible no-arg constructor; if instantiation throws, the exception is
			// dropped and target stays null.
			target = (T)clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e1) {
		}
    	Field fields[]=clazz.getDeclaredFields();
        for(Field field:fields){
        	// A field's own annotation wins; a class-level annotation covers every declared field
        	// without one; fields with neither are skipped.
        	ExcelVerification _verification=null;
        	if(field.isAnnotationPresent(ExcelVerification.class)) {
        		_verification=field.getAnnotation(ExcelVerification.class);
        	}
        	else if(clazz.isAnnotationPresent(ExcelVerification.class)) {
        		_verification=clazz.getAnnotation(ExcelVerification.class);
        	}
        	else {
        		continue;
        	}       	
        	if(null == _verification) {
        		continue;
        	}
        	boolean empty=_verification.empty();
        	boolean trim=_verification.trim();
        	String dataformat=_verification.dataformat();
        	String regular=_verification.regular();
        	boolean idCard=_verification.idCard();
        	
        	// trim and empty default to true, so a bare annotation already turns on both checks.
        	if(!(empty||trim||idCard||(null!=regular&&regular.length()>0)||(null!=dataformat&&dataformat.length()>0))) {
        		continue;
        	}
            try{
                // A getter named from "get" plus the field name is required; a missing one throws
                // NoSuchMethodException, caught below, which skips the rest of this field's
                // checks.
                Method method= clazz.getMethod("get"+Util.captureName(field.getName()));
				Object object=method.invoke(res);
                if(empty) {
                	// Only null or zero-length text counts as empty; "  " has length 2 and passes.
                	if(null==object||object.toString().length()==0) {
                		putError(clazz,field,target,"");
                	}
                }
                if(trim) {
                	if(null!=object&&object.toString().length()!=0) {
	                	method= clazz.getMethod("set"+Util.captureName(field.getName()),field.getType());
	                	// Only String fields are trimmed, and the trimmed value goes into target,
	                	// while res stays unchanged.
	                	if(field.getType().getTypeName().toLowerCase().equals("java.lang.string")) {
	                		method.invoke(target, object.toString().trim());
	                	}
                	}
                }
                // This runs after trim and uses the same setter, so a formatted value replaces the
                // trimmed one. A failure records the column name followed by the pattern, e.g.
                // label "date" with "yyyy-MM-dd" gives "dateyyyy-MM-dd".
                if(null!=dataformat&&dataformat.length()>0) {
                	if(null!=object&&object.toString().length()>0) {
	                	method= clazz.getMethod("set"+Util.captureName(field.getName()),field.getType());
	                	if(field.getType().getTypeName().toLowerCase().equals("java.lang.string")) {
	                		try {
		                		method.invoke(target, DateTime.format(dataformat, object.toString()));
							} catch (Exception e) {
								putError(clazz,field,target,dataformat);
							}
	
	                	}
	                	else {
	                		try {
		                		method.invoke(target, DateTime.parse(dataformat, object.toString()));
	                		}catch (Exception e) {
	                			putError(clazz,field,target,dataformat);
							}
	                	}
                	}
                }
                // Blank values skip this check, so a required ID card number also needs empty.
                if(idCard&&null!=object&&object.toString().length()>0&&!IdCardUtil.verify(object.toString())) {
                	putError(clazz,field,target,"");
                }
                // String.matches must cover the whole value, so regular "\\d+" rejects "12a".
                if(null!=regular&&regular.length()>0&&null!=object&&object.toString().length()>0&&!object.toString().matches(regular)) {
                	putError(clazz,field,target,"");
                }
            }catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e){
            }
        }
        return target;
        
    }


    public static void writer(String outPath,List<? extends BaseRowModel> data, Class<? extends BaseRowModel> clazz){
    	
        OutputStream out =null;
        try {
            // Only a file that cannot be opened is rethrown, as IllegalStateException; later write
            // errors are printed and swallowed.
            out = new FileOutputStream(outPath);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
        try {
            ExcelWriter writer = new ExcelWriter(out, ExcelTypeEnum.XLSX);
            // The first sheet, with zero header rows, gets a new random short name on every call.
            Sheet sheet = new Sheet(1, 0,clazz);    //写入第一sheet，不写入标题
            sheet.setSheetName(JUUID.getShortUUID());   //设置sheet名字
            writer.write(data, sheet);
            writer.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(null!=out) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    public static void writer(String outPath,List<? extends BaseRowModel> data){
    	
        OutputStream out =null;
        try {
            out = new FileOutputStream(outPath);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
        try {
            ExcelWriter writer = new ExcelWriter(out, ExcelTypeEnum.XLSX);
            // The column model is taken from the first element's runtime class; an empty list
            // passes null as the class.
            Sheet sheet = new Sheet(1, 0, data.isEmpty() ? null : data.get(0).getClass());    //写入第一sheet，不写入标题
            sheet.setSheetName(JUUID.getShortUUID());   //设置sheet名字
            writer.write(data, sheet);
            writer.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(null!=out) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    protected static <T> T putError(Class<?> clazz,Field field,T target,String suffix) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
    	// Both accessors must be public on the direct superclass; if either is missing,
    	// NoSuchMethodException reaches verification's catch.
    	Method _setError= clazz.getSuperclass().getMethod("setError",String.class);
    	Method _getError= clazz.getSuperclass().getMethod("getError");
    	Object error=_getError.invoke(target);
    	// The label is the last ExcelProperty value, falling back to the field name. With existing
    	// error "id", a field labelled "Account" gives "id,Account". Entity's empty header values
    	// would give an empty label. The method always returns null.
    	if(field.isAnnotationPresent(ExcelProperty.class)) {
    		ExcelProperty ep=field.getAnnotation(ExcelProperty.class);
    		if(null!=error&&error.toString().length()>0) {
    			_setError.invoke(target, error+","+ep.value()[ep.value().length-1]+suffix);
    		}
    		else {
    			_setError.invoke(target, ep.value()[ep.value().length-1]+suffix);
    		}
    	}
    	else {
    		if(null!=error&&error.toString().length()>0) {
    			_setError.invoke(target, error+","+field.getName()+suffix);
    		}
    		else {
    			_setError.invoke(target, field.getName()+suffix);
    		}
    	}
		return null;
    }
}
