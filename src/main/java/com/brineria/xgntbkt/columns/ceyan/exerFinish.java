/*
 * Builds the result screen shown after a quiz from the outcome stored in each map of
 * activity.listeningItems. It draws one colored circle per question, five per row, and computes an
 * overall score out of 100 and a right rate. While building, it queues per-question results and
 * then a unit summary as HTTP tasks. Circles, the title-bar menu and the retry button lead back
 * into questions through openQuestionType, always after exerciseIndex is set. The screen shares
 * its state through fields of the activity object, not through arguments.
 */
package com.brineria.xgntbkt.columns.ceyan;

import app.audio.recording.HttpRequestTask;
import app.audio.recording.IconIdTable;
import app.audio.recording.TaskExecutors;
import app.common.text.AudioConverter;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.navigation.NavController;

import com.brineria.xgntbkt.R;
import com.brineria.xgntbkt.utilitis.GifView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Extends TaskExecutors, which supplies the inherited fields used here: activity, rootView, TAG,
 * layoutId, taskExecutor and destroyed.
 */
public class exerFinish extends TaskExecutors {
    /**
     * Both button fields are assigned in onViewCreated and compared by identity in
     * NavButtonClickListener, so they must be set before either button can be clicked.
     */
    public Button backButton;
    public Button retryButton;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// TAG and layoutId are inherited fields, filled in here before inflating so they hold this
		// screen's values.
		TAG = "ExerFinish";
		layoutId = R.layout.fragment_exerfinish;
		return  inflater.inflate( layoutId, container, false );
	}

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        // With no items there is nothing to grade, so the screen navigates away at once. This also
        // keeps n from being 0 at the score division below, and leaves the buttons without
        // listeners.
        if ( activity.listeningItems == null || activity.listeningItems.size() <= 0 ) {
            if ( activity.exerciseBookId == -200 )
                activity.navController.navigate(R.id.id_home, null, null);
            else
                activity.navController.navigate( R.id.id_ceyan, null, null );
            return;
        }
        TextView textViewTitle = rootView.findViewById( R.id.tvTitle );
        TextView textViewContent = rootView.findViewById( R.id.tvWorden );
        backButton = rootView.findViewById( R.id.btPre );
        retryButton = rootView.findViewById( R.id.btNxt );

        TextView textViewScore = rootView.findViewById( R.id.tvScore );
        TextView textViewRightrate = rootView.findViewById( R.id.tvRightrate );
        LinearLayout linearLayoutResult = rootView.findViewById( R.id.llResult );

        textViewTitle.setText( activity.lastTitle );
        View backView = rootView.findViewById( R.id.ivBack );
        backView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                activity.playClickSound();
                // The back arrow goes to the exercise book when exerciseBookId is -200 and to the
                // quiz list otherwise. This differs from the early exit above, which goes home in
                // the -200 case.
                int idx = activity.exerciseBookId == -200 ? R.id.id_exerbook : R.id.id_ceyan;
                activity.navController.navigate( idx, null, null );
            }
        });
        View ivMenu = rootView.findViewById( R.id.ivMenu );
        ivMenu.setOnClickListener( new MenuClickListener() );

        textViewContent.setText( "测验成绩单" );
        int n = activity.listeningItems.size();
        int nHasSolved = 0;
        int score = 0;
        // The current row and its range label are replaced whenever i is a multiple of five. Since
        // i starts at 0, both are non-null by the time circles are added and the last label is
        // rewritten.
        TextView textViewFromto = null;
        LinearLayout llLine = null;
        if ( n > 0 ) {
            ExerciseItemClickListener listener = new ExerciseItemClickListener();
            for ( int i = 0; i < n; i++ ) {
                // A new row starts every five questions. Each row is added to llResult followed by
                // a divider, so the list alternates row, divider, row.
                if ( i % 5 == 0 )  {
                    llLine = new LinearLayout( activity );// 创建线性布局管理器
                    int layParams = LinearLayout.LayoutParams.MATCH_PARENT;
                    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams( layParams, ViewGroup.LayoutParams.WRAP_CONTENT );
                    llParams.gravity = Gravity.CENTER;
                    llLine.setLayoutParams( llParams );
                    llLine.setOrientation( LinearLayout.HORIZONTAL );
                    llLine.setGravity( Gravity.CENTER );
                    llLine.setPadding( getResources().getDimensionPixelSize( R.dimen.App_size_dp2 ), // 设置内边距
                            getResources().getDimensionPixelSize( R.dimen.App_size_dp2 ),
                            getResources().getDimensionPixelSize( R.dimen.App_size_dp2 ),
                            getResources().getDimensionPixelSize( R.dimen.App_size_dp2 ) );
                    llLine.setBackgroundColor( getResources().getColor( R.color.colorBKAccentLT ) ); // 背景颜色

                    linearLayoutResult.addView( llLine );

                    View v = new View( activity );//添加分隔线
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize( R.dimen.App_size_dp1 ) ); // 设置高度
                    params.setMargins( getResources().getDimensionPixelSize( R.dimen.App_size_dp4 ), // 设置分割线两侧的空白
                            0,
                            getResources().getDimensionPixelSize( R.dimen.App_size_dp4 ),
                            0 );
                    v.setLayoutParams( params );
                    v.setBackgroundColor( getResources().getColor( R.color.colorLTGray ) ); // 分隔线的颜色
                    linearLayoutResult.addView( v );

                    // 题号加 100 后去掉首位，得到两位补零的序号
                    int from = i / 5 * 5 + 100 + 1;
                    // For i = 7 the row starts at i / 5 * 5 = 5, so from = 106 and to = 110,
                    // giving the label "06到10题：". The end value assumes a full row and is
                    // corrected for the last row after the loop.
                    int to = i / 5 * 5 + 100 + 5;
                    String sLine = String.valueOf( from ).substring( 1 )  + "到" + String.valueOf( to ).substring( 1 ) + "题：";
                    textViewFromto = new TextView( activity );
                    LinearLayout.LayoutParams textfromParams =
                            new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                    textfromParams.setMargins( getResources().getDimensionPixelSize( R.dimen.App_size_dp2 ), // 设置边距
                            getResources().getDimensionPixelSize( R.dimen.App_size_dp2 ),
                            getResources().getDimensionPixelSize( R.dimen.App_size_dp2 ),
                            getResources().getDimensionPixelSize( R.dimen.App_size_dp2 ) );
                    textViewFromto.setLayoutParams( textfromParams );
                    textViewFromto.setTextSize( TypedValue.COMPLEX_UNIT_SP, 16 );
                    textViewFromto.setText( sLine );
                    textViewFromto.setTextColor( getResources().getColor( R.color.colorAndroidText ) );
                    llLine.addView( textViewFromto );
                }
                TextView textView = new TextView( activity );
                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize( R.dimen.App_size_dp32 ),
                        getResources().getDimensionPixelSize( R.dimen.App_size_dp32 ) );
                tvParams.setMargins(
                        getResources().getDimensionPixelSize( R.dimen.App_size_dp4 ),
                        getResources().getDimensionPixelSize( R.dimen.App_size_dp4 ),
                        getResources().getDimensionPixelSize( R.dimen.App_size_dp4 ),
                        getResources().getDimensionPixelSize( R.dimen.App_size_dp4 ) );
                textView.setLayoutParams( tvParams );
                textView.setTextColor( getResources().getColor( R.color.colorAndroidText ) );
                //-1 表示未作答，3 分及以上为对，否则为错
                HashMap<String, Object> map = activity.listeningItems.get( i );
                int exerciseState = -1;
                // ExerciseScore5 must hold a boxed Integer, or the cast throws. When the key is
                // absent the state stays -1, which counts as unanswered.
                if ( map.containsKey( "ExerciseScore5" ) ) {
                    exerciseState = (int)map.get( "ExerciseScore5" );
                }
                String exerciseAnswer = "-1";
                if ( map.containsKey( "ExerciseAnswer") ) {
                    exerciseAnswer = (String)map.get( "ExerciseAnswer" );
                }
                String exerciseScore = "-1";
                if ( map.containsKey( "ExerciseScore" ) ) {
                    String exerciseScoreTmp = (String)map.get( "ExerciseScore" );
                    // A null or negative ExerciseScore leaves score100 as "-1". Otherwise the
                    // value is scaled by ten with no decimals, so "7.3" is sent as "73".
                    if ( exerciseScoreTmp != null && !( Double.parseDouble( exerciseScoreTmp ) < 0 ) ) {
                        exerciseScore = String.format( Locale.CHINESE, "%.0f", Double.parseDouble( exerciseScoreTmp ) * 10 );
                    }
                }

                // Unanswered items add 0 rather than -1, so skipped questions never lower the sum.
                score += Math.max( exerciseState, 0 ) ;
                int resId;
                if ( exerciseState < 0 ) {
                    resId = R.drawable.shape_oval_gray;
                } else if ( exerciseState >= 3 ) {
                    resId = R.drawable.shape_oval_right;
                    nHasSolved ++;
                } else {
                    resId = R.drawable.shape_oval_wrong;
                }
                textView.setBackgroundResource( resId );
                // The tag stores the zero-based position. ExerciseItemClickListener reads it back
                // because one listener instance is shared by every circle.
                textView.setTag( i );
                textView.setOnClickListener( listener );
                llLine.addView( textView );
                // Per-question results are sent only for a real unit (exerciseBookId > 0), while
                // dialogIndex is not 1, and once per map. The "Submited" mark is set right after
                // queuing, so rebuilding this view does not send the same item twice.
                if ( activity.exerciseBookId > 0 && activity.dialogIndex != 1 && !map.containsKey( "Submited" ) ) {
                    // ID must be a boxed Integer in every map that reaches this branch.
                    int id = (int) map.get( "ID" );
                    HashMap<String, String> params = new HashMap<>();
                    params.put( "unitid", String.valueOf( activity.exerciseBookId ) );
                    params.put( "exerindex", String.valueOf( i ) );
                    params.put( "exerid", String.valueOf( id ) );
                    params.put( "score5", String.valueOf( exerciseState ) );
                    params.put( "score100", exerciseScore );
                    params.put( "answer", exerciseAnswer );

                    // Request code 29 is passed with the parameters and the activity. The task
                    // runs on the inherited taskExecutor instead of the default serial executor.
                    new HttpRequestTask( "https://app.quizdemo.example/v3/exerdata/submitexer", 29, params, activity )
                            .executeOnExecutor( taskExecutor );
                    map.put( "Submited", 1 );
                }
            }
            // Rewrites the last row's label so it ends at the real last question. For n = 12,
            // idxLast = 11, from = 111 and from + 11 % 5 = 112, giving "11到12题：" instead of
            // "11到15题：".
            int idxLast = n - 1;
            int from = idxLast / 5 * 5 + 100 + 1;
            String sLine = String.valueOf( from ).substring( 1 )  + "到"
                    + String.valueOf( from + idxLast % 5 ).substring( 1 ) + "题：";
            textViewFromto.setText( sLine );
        }

        // score is capped at five points per question, then scaled to 100. For example, 10
        // questions with a total of 40 give 40 * 20 / 10 = 80.0, and 7 right out of 10 gives a
        // rate of "70.0%".
        int maxScore = n * 5;
        double nScore = score > maxScore ? maxScore : score;
        double dbScore = nScore * 20 / n;
        double rightRate = nHasSolved * 1.0 / n;
        // The format symbols come from a fixed locale rather than the device default. This keeps
        // "." as the decimal separator, so sScore can be parsed back with Double.parseDouble
        // below.
        DecimalFormat df = new DecimalFormat( "0.0", new DecimalFormatSymbols( Locale.CHINESE ) );
        DecimalFormat df2 = new DecimalFormat( "0.0%", new DecimalFormatSymbols( Locale.CHINESE ) );
        String rate = df2.format( rightRate );
        String sScore = df.format( dbScore );
        textViewScore.setText( sScore );
        textViewRightrate.setText( rate );

	    GifView gifView = rootView.findViewById( R.id.ivPass );
	    int id;
	    Random random = new Random();
        // The rounded one-decimal text is compared, not dbScore. Only a score above 80.0 picks a
        // random animation from iconIdsC; exactly 80.0 picks one from iconIdsD.
        if (Double.parseDouble(sScore) > 80) {
            id = IconIdTable.iconIdsC[random.nextInt(IconIdTable.iconIdsC.length)];
        } else {
            id = IconIdTable.iconIdsD[random.nextInt(IconIdTable.iconIdsD.length)];
        }
        gifView.setMovieResource( id );

        // A unit summary is considered only for a real unit (exerciseBookId > 0) with a valid unit
        // index into gameItems.
        if ( activity.gameItems != null && activity.exerciseUnitIndex >= 0 && activity.exerciseBookId > 0 ) {
            HashMap<String, Object> map = activity.gameItems.get( activity.exerciseUnitIndex );
            if ( map != null ) {
                // UnitID is read before the DataUpdate check, so it must be present in any
                // non-null unit map. The unit id sent comes from this map, not from
                // exerciseBookId.
                int unitId = (int)map.get( "UnitID" );
                if ( map.containsKey( "DataUpdate" ) && (int)map.get( "DataUpdate" ) == 1 ) {
                    Date beginDate = activity.startTime;
                    Date now = new Date();
                    // Elapsed time since activity.startTime is truncated to whole seconds.
                    // startTime must be non-null whenever DataUpdate is 1.
                    long second = ( now.getTime() - beginDate.getTime() ) / 1000 ;
                    int times = (int)second;
                    // The score is sent in tenths, so 87.5 becomes 875. The same value is stored
                    // as LastScore.
                    int sscore = (int)Math.round( dbScore * 10 );
                    HashMap<String, String> params = new HashMap<>();
                    params.put( "unitid", String.valueOf( unitId ) );
                    params.put( "score", String.valueOf( sscore ) );
                    params.put( "rightrate", rate );
                    params.put( "usetimes", String.valueOf( times ) );

                    new HttpRequestTask( "https://app.quizdemo.example/v3/exerdata/submitexerunit", 30, params, activity )
                            .executeOnExecutor( taskExecutor );
                    map.put( "LastScore", sscore );
                    map.put( "RightRate", rate );
                    // Clearing DataUpdate after queuing means a rebuild of this view does not send
                    // the unit summary again.
                    map.put( "DataUpdate", 0 );
                }
            }
        }

        // dialogIndex is set only after the loop, so the first build of this screen still sends
        // per-question results. A later rebuild skips them while the value stays 1.
        activity.dialogIndex = 1;

        backButton.setText( "返回" );
        retryButton.setText( "重来" );
        // One listener serves both buttons and tells them apart by comparing the clicked view with
        // the two fields.
        NavButtonClickListener navButtonClickListener = new NavButtonClickListener();
        backButton.setOnClickListener( navButtonClickListener );
        retryButton.setOnClickListener( navButtonClickListener );
    }
    
    /**
     * Maps the item's QType to a question screen; types 11 and 13 share one destination. Any other
     * unlisted type, such as 10 or 12, leaves id at 0 and nothing happens. idx must be a valid
     * index into listeningItems, and QType must be a boxed Integer.
     */
    public static void openQuestionType( exerFinish whichFrugment, int idx ) {
        int id = 0;
        NavController navController = whichFrugment.activity.navController;
        HashMap<String, Object> map = whichFrugment.activity.listeningItems.get( idx );
        int exerid = (int)map.get( "QType" );
        switch ( exerid ) {
            case 1:
                id = R.id.id_exertype1;
                break;
            case 2:
                id = R.id.id_exertype2;
                break;
            case 3:
                id = R.id.id_exertype3;
                break;
            case 4:
                id = R.id.id_exertype4;
                break;
            case 5:
                id = R.id.id_exertype5;
                break;
            case 6:
                id = R.id.id_exertype6;
                break;
            case 7:
                id = R.id.id_exertype7;
                break;
            case 8:
                id = R.id.id_exertype8;
                break;
            case 9:
                id = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                id = R.id.id_exertype11;
                break;
            case 14:
                id = R.id.id_exertype14;
                break;
            case 15:
                id = R.id.id_exertype15;
                break;
            case 16:
                id = R.id.id_exertype16;
                break;
            default:
                break;
        }
        if (  id != 0 )
            navController.navigate( id, null, null );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The inherited destroyed flag is set after the superclass tears down the view.
        destroyed = true;
    }

    public class ExerciseItemClickListener implements View.OnClickListener {
        @Override
        public void onClick( View view ) {
            activity.playClickSound();
            // The index is stored in exerciseIndex before navigating, so it is set by the time the
            // question screen opens.
            int idx = (int)view.getTag();
            activity.exerciseIndex = idx;
            openQuestionType( exerFinish.this, idx );
        }
    }

    /**
     * Offers a jump to any question by title. It does nothing if listeningItems has become null
     * since the view was built.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick( View view ) {
            if ( activity.listeningItems == null )
                return;
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, view);
            Menu menu = popup.getMenu();
            int n = activity.listeningItems.size();
            for ( int i = 0; i < n; i++ ) {
                HashMap<String, Object> map = activity.listeningItems.get( i );
                String sTitle = (String)map.get( "Title" );
                // Item ids are i + 1, so no id is 0, and the order follows the list position.
                menu.add( 0, i + 1, i, sTitle );
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick( MenuItem menuItem ) {
                    // The value from findMenuIndex is used directly as a zero-based index into
                    // listeningItems, both for exerciseIndex and in openQuestionType.
                    int id = AudioConverter.findMenuIndex( activity, menuItem, 1 );
                    activity.exerciseIndex = id;
                    openQuestionType( exerFinish.this, id );
                    return true;
                }
            });
            popup.show();
        }
    }

    public class NavButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick( View view ) {
            if ( view == backButton ) {
                activity.playClickSound();
                // Back goes to the exercise book in the -200 case and to the quiz start screen
                // otherwise.
                if ( activity.exerciseBookId == -200 )
                    activity.navController.navigate( R.id.id_exerbook, null, null );
                else
                    activity.navController.navigate( R.id.id_exerstart, null, null );
            } else if ( view == retryButton ) {
                activity.playClickSound();
                // listeningItems is not null-checked here. The listener is only attached after
                // onViewCreated has confirmed a non-empty list.
                int n = activity.listeningItems.size();
                if ( n > 0 ) {
                    for ( int i = 0; i < n; i++ ) {
                        HashMap<String,Object> map = activity.listeningItems.get( i );
                        // Only the answer and score keys are removed. "Submited" stays, so items
                        // already sent are not sent again from this screen after a retry.
                        map.remove( "ExerciseScore5" );
                        map.remove( "ExerciseAnswer" );
                        map.remove( "ExerciseScore" );
                    }
                    // The retry restarts at the first question, setting exerciseIndex before
                    // navigating just as the other entry points do.
                    activity.exerciseIndex = 0;
                    openQuestionType( exerFinish.this, 0 );
                }
            }
        }
    }
}
