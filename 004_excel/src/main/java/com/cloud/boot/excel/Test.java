/*
 * Starts a single pool task that parses a file into Entity rows through ExcelListener, holding a
 * lock keyed by an id. Interning the id's string gives every caller with the same id one shared
 * monitor, so reads under that id run one at a time across threads.
 */
package com.cloud.boot.excel;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Test {

    public static void main(String[] args) {
        for(int i=0;i<1;i++){
            final int k=i;
            // Core size 1, up to 10 threads, with a queue of 10 tasks; the loop runs once, so one
            // task is submitted.
            ExecutorService executorService=new ThreadPoolExecutor(1,10,60, TimeUnit.SECONDS,new ArrayBlockingQueue(10));
            executorService.execute(new Runnable(){
                @Override
                public void run() {
                    try {
                        dd(k,123);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            // shutdown lets the task already submitted finish but refuses new ones.
            executorService.shutdown();

        }




    }

    public static void dd(int k,int id)throws FileNotFoundException {

        InputStream inputStream=new BufferedInputStream(new FileInputStream(""));
        // intern() returns the same String instance for equal text, which is what makes equal ids
        // lock the same object.
        String lock = String.valueOf(id).intern();  //锁

        synchronized(lock) {
            try {
                ExcelUtil.readExcel(inputStream, Entity.class, new ExcelListener());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
