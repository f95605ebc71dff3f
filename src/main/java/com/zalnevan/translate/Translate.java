/*
 * Runs a translation request after charging the user's locally stored point balance. The engine
 * comes from the stored engine preference, and the request either goes to that engine's AsyncTask
 * or, for whole-text translation, to the AllTranslator activity. The static taskList holds one
 * task per engine at the index equal to its engine constant, with slot 0 left null. runTask
 * rebuilds the list when it is missing or the wrong size, and puts a fresh task in the chosen slot
 * for every call. clearTask cancels running or pending tasks, and free drops the list. Points are
 * kept encrypted in preferences: getPoint decrypts them, and checkRemainPoint deducts the charge
 * and sets the update flag. Results reach the caller's Handler, with what = 2 for a point shortage
 * and an empty what = 0 message when no engine runs.
 */
package com.zalnevan.translate;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.zalnevan.Common;
import com.zalnevan.R;
import com.zalnevan.network.SecureNetworkUtil;
import com.zalnevan.widget.myLog;

import java.util.ArrayList;

public class Translate {

    // Class Name
    private String TAG = "Translate";

    /** 기본적으로 설정 한 번역 사이트로 번역
     *
     * */
    public final static int TRANSLATE_ENGINE_ALL = 0;

    public final static int TRANSLATE_MAX_STRING_LENGTH = 1000;

    /** Google Translation */
    public final static int TRANSLATE_ENGINE_GOOGLE = 1;
    /** Naver Translation */
    public final static int TRANSLATE_ENGINE_NAVER = 2;
    /** Microsoft Translator */
    public final static int TRANSLATE_ENGINE_MICROSOFT = 3;
    /** Genie Translator */
    public final static int TRANSLATE_ENGINE_GENIE = 4;

    /** Translate Engine Maximum count */
    public final static int TRANSLATE_MAX_ENGINE = 4;

    /**
     * Per-engine availability flags; runTask does not read them and dispatches on the engine
     * constant alone.
     */
    public final static boolean TRANSLATE_GOOGLE_ENABLE = true;
    public final static boolean TRANSLATE_NAVER_ENABLE = true;
    public final static boolean TRANSLATE_MICROSOFT_ENABLE = false;
    public final static boolean TRANSLATE_GENIE_ENABLE = false;

    /** 기본 번역 엔진 설정 */
    public final static int TRANSLATE_DEFAULT_ENGINE = TRANSLATE_ENGINE_GOOGLE;

    /** 취소 */
    public final static int TRANSLATE_COPY_TRAN_OFF = 2;
    /** 사용자 확인 후 번역 */
    public final static int TRANSLATE_COPY_TRAN_CONFIRM = 1;
    /** 자동 번역 */
    public final static int TRANSLATE_COPY_TRAN_ON = 0;
    /** 디폴트 설정 */
    public final static int TRANSLATE_COPY_TRAN_DEFAULT = TRANSLATE_COPY_TRAN_CONFIRM;

    // TaskType Code
    /** 번역 작업 설정 Code(원문, 번역문 자동 종료) */
    public final static int TRANSLATE_ISTRANS = 0;
    /** 번역 지원 언어 목록 조회 */
    public final static int TRANSLATE_GETLANG = 1;
    /**
     * TRANSLATE_DETRANS selects the copy-translation language pair in RegistUseTranslate, and with
     * engine 0 runTask sends it to AllTranslator.
     */
    public final static int TRANSLATE_ISAUTOTRANS = 2;
    public final static int TRANSLATE_DETRANS = 3;

    /** Translation language code */
    public static final String TranslateSource = "TransSrc";
    /**
     * Preference keys for stored settings and texts, read and written through Common.
     */
    public static final String TranslateTarget = "TransTar";
    public static final String TranslateType   = "TransType";

    /** Translation Copied language code */
    public static final String TranslateCopySource = "CopyTransSrc";
    public static final String TranslateCopyTarget = "CopyTransTar";

    /** Auto-Send Translation Value */
    public static final String TranslateAutoSend = "TransAutoSend";
    /** Copy Translation Value */
    public static final String TranslateCopyTran = "TransCopyTran";

    /** Translation Engine Name */
    public static final String TranslateEngine = "TransEngine";

    /** Translation Source Text */
    public static final String TranslateSourceText = "TransSrcText";
    public static final String TranslateTargetText = "TransTarText";
    /** Translation Copied Source Text */
    public static final String TranslateCopySourceText = "CopyTransSrcText";
    public static final String TranslateCopyTargetText = "CopyTransTarText";

    /** 번역 작업을 담을 담당 Array */
    public static ArrayList<AsyncTask<String, String, String>> taskList = null;

    /**
     * Size of the list when it was last built (5); runTask rebuilds the list when the current size
     * differs.
     */
    private int taskRows = 5;

    /** Constructor */
    public Translate()
    {
        // Each engine's index in the list equals its engine constant, so get(engineType) returns
        // that engine's task.
        taskList = new ArrayList<AsyncTask<String, String, String>>();

        taskList.add( 0, null );                                //not used
        taskList.add( 1, new GoogleTranslateTextTask() );       //Google Translate
        taskList.add( 2, new NaverTranslateTextTask() );        //Naver Translate
        taskList.add( 3, new MicrosoftTranslateTextTask() );    //Microsoft Translate
        taskList.add( 4, new GenieTranslateTextTask() );        //Genie Translate
        taskRows = taskList.size();
    }

    /**
     * Builds a fresh list in a local variable that hides the static field, so the shared taskList
     * is not changed.
     */
    public ArrayList<AsyncTask<String, String, String>> getNewTask()
    {
        ArrayList<AsyncTask<String, String, String>> taskList = new ArrayList<AsyncTask<String, String, String>>();
        
        taskList.add( 0, null );                                //not used
        taskList.add( 1, new GoogleTranslateTextTask() );       //Google Translate
        taskList.add( 2, new NaverTranslateTextTask() );        //Naver Translate
        taskList.add( 3, new MicrosoftTranslateTextTask() );    //Microsoft Translate
        taskList.add( 4, new GenieTranslateTextTask() );        //Genie Translate

        return taskList;
    }

    /**Translation task Execute
     */
    public void runTask( Context context, String strBuf, int type, Handler handle )
        {
            int engineType = Common.getSharedPreferencesInt( TranslateEngine, context, TRANSLATE_DEFAULT_ENGINE );

            /** 번역 Task List가 없기 때문에 다시 생성 */
            if( taskList == null || taskList.size() != taskRows )
            {
                taskList = new ArrayList<AsyncTask<String, String, String>>();

                taskList.add( 0, null );                                //not used
                taskList.add( 1, new GoogleTranslateTextTask() );       //Google Translate
                taskList.add( 2, new NaverTranslateTextTask() );        //Naver Translate
                taskList.add( 3, new MicrosoftTranslateTextTask() );    //Microsoft Translate
                taskList.add( 4, new GenieTranslateTextTask() );        //Genie Translate
                taskRows = taskList.size();
            }

            /** 전체 번역 설정에서 언어 목록 조회 시 기본 엔진 사용 */
            if( engineType == TRANSLATE_ISTRANS && type == TRANSLATE_GETLANG )
                engineType = TRANSLATE_DEFAULT_ENGINE;

            // Only engines 1 to 4 reach the per-engine branch; engine 0 and out-of-range values
            // fall through to the checks below.
            if( taskList.size() > engineType && engineType > 0 )
            {
                // Charges one point per character of strBuf. On shortage, the balance is formatted
                // with grouping, for example 12345 as "12,345", into a what = 2 message.
                if( !checkRemainPoint( context, strBuf ) )
                {
                    int point = getPoint( context );
                    returnMessage(context.getResources().getString( R.string.trans_enough_point, String.format( "%,d", point) ), handle);

                } else if( taskList == null || taskList.get(engineType) == null ) /**번역 Task가 없을 경우**/
                {
                    handle.sendEmptyMessage( 0 );
                }
                else
                {
                    switch( engineType )
                    {
                        case TRANSLATE_ENGINE_GOOGLE:           //Google
                            myLog.d(TAG, "--TRANSLATE_ENGINE_GOOGLE--");
                            // A new task object is needed for every call because an AsyncTask can
                            // execute only once; storing it in the slot lets clearTask cancel it.
                            taskList.set(engineType, new GoogleTranslateTextTask());
                            ((GoogleTranslateTextTask) taskList.get(engineType)).setParameter(context, strBuf, type, handle);
                            taskList.get(engineType).execute();
                            break;
                        case TRANSLATE_ENGINE_NAVER:            //Naver
                            myLog.d(TAG, "--TRANSLATE_ENGINE_NAVER--");
                            taskList.set(engineType, new NaverTranslateTextTask() );
                            ((NaverTranslateTextTask) taskList.get(engineType)).setParameter(context, strBuf, type, handle);
                            taskList.get(engineType).execute();
                            break;
                        // The MICROSOFT and GENIE engines reply with an empty what = 0 message
                        // without translating.
                        case TRANSLATE_ENGINE_MICROSOFT:        //Microsoft
                            myLog.d(TAG, "--TRANSLATE_ENGINE_MICROSOFT--");
                            handle.sendEmptyMessage( 0 );
                            break;
                        case TRANSLATE_ENGINE_GENIE:            //Genie
                            myLog.d(TAG, "--TRANSLATE_ENGINE_GENIE--");
                            handle.sendEmptyMessage( 0 );
                            break;
                    }
                }
            }
            else if( engineType == TRANSLATE_ISTRANS && ( type == Translate.TRANSLATE_ISTRANS || type == TRANSLATE_DETRANS ) )
            {
                // Whole-text translation costs three points per character: 100 characters need a
                // balance above 300, and 300 is deducted.
                if( !checkRemainPoint( context, ( strBuf.length() * 3 ) ) )
                {
                    int point = getPoint( context );

                    returnMessage( context.getResources().getString( R.string.trans_enough_point,  String.format("%,d", point) ), handle);

                } else {
                    // The Messenger wraps the caller's Handler so the started activity can post
                    // its result back.
                    Messenger msgr = new Messenger(handle);

                    Intent intent = new Intent( context, AllTranslator.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a
                    // context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("text", strBuf);
                    intent.putExtra("type", type );
                    intent.putExtra("messenger", msgr );
                    context.startActivity(intent);
                }
            }
            else
            {
                // Any other engine and type combination answers with an empty what = 0 message.
                handle.sendEmptyMessage( 0 );
            }
        }

    /**Translation task call.!
     *
     * @return Translation task list.!
     */
    public ArrayList<AsyncTask<String, String, String>> getTaskList()
    {

        return taskList;
    }

    /** application finished call.!
     *
     */
    public void free()
    {
        // After this call, the next runTask rebuilds the list.
        taskList = null;
    }

    /** Translation task 중지
     *
     */
    public void clearTask() {

        if( taskList == null )
            return;

        for (AsyncTask<String, String, String> task : taskList) {

            // Slot 0 is always null, and so are any slots cleared by callers.
            if( task == null ) {
                continue;
            }

            // cancel(true) also interrupts the worker thread of a task that is already running.
            if (task.getStatus() == AsyncTask.Status.RUNNING ||
                    task.getStatus() == AsyncTask.Status.PENDING ) {
                myLog.d("Properties", "-- stop translate task!");

                /* true : Task Stop!
                 * false : Task Stop, but Until all jobs are complete.!
                 */
                task.cancel(true);
            }
        }
    }

    /** Language code to text.!
     */
    public void getLanguageFromCode(Context context, final String lang, Handler handler )
    {
        // Starts a TRANSLATE_GETLANG task with empty text and hands it the caller's handler.
        GoogleTranslateTextTask task = new GoogleTranslateTextTask(context, "", TRANSLATE_GETLANG, handler);
        task.execute();
    }

    /**Handler Message return.!
     */
    private void returnMessage(String msg, Handler handler)
    {
        // With a null handler, the message is dropped.
        if( handler != null ) {

            Bundle bundle = new Bundle();
            bundle.putString("result", msg);

            Message message = new Message();
            // what = 2 distinguishes a point-shortage message from the empty what = 0 replies.
            message.what = 2;
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    public boolean checkRemainPoint( Context context, String text )
    {
        // Counts UTF-16 chars, so a surrogate pair costs two points.
        return checkRemainPoint( context, text.length() );
    }
    
    /**
     * The check is strict: a balance of 100 does not cover 100 characters. On success, the reduced
     * balance is encrypted, saved and flagged before any translation runs. On shortage, only the
     * flag is set. If encryption throws, nothing is deducted and the result is false.
     */
    public boolean checkRemainPoint( Context context, int translate_chars )
    {
        int point = getPoint( context );
        myLog.d(TAG, "-- checkRemainPoint point("+point+"), chars("+translate_chars+")");
        if( point > translate_chars )
        {
            try {
                String point_enc = SecureNetworkUtil.getEncString(9, String.valueOf( (point - translate_chars) ));
                Common.saveSharedPreferences(UpdateTransPointTask.MY_TRANSLATE_POINT, true, point_enc, context);
                Common.saveSharedPreferences(UpdateTransPointTask.UPDATE_TRANSLATE_POINT, 1, context );
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            Common.saveSharedPreferences(UpdateTransPointTask.UPDATE_TRANSLATE_POINT, 1, context );
        }
        return false;
    }

    /**
     * Returns 0 when the stored value is missing or empty, cannot be decrypted, or is not a
     * number.
     */
    public int getPoint( Context context )
    {
        int point = 0;
        try
        {
            String point_enc = Common.getSharedPreferencesString(UpdateTransPointTask.MY_TRANSLATE_POINT, context);
            if( !TextUtils.isEmpty(point_enc) ) {
                point_enc = SecureNetworkUtil.getDecString(9, point_enc);
                if (!TextUtils.isEmpty(point_enc))
                    point = Integer.parseInt(point_enc.trim());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return point;
    }
}
