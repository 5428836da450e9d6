/*
 * Lays out one grid row: a fixed set of equal-width CoverViews side by side, with the horizontal
 * spacing used as outer padding and between covers, and the vertical spacing below them. onMeasure
 * derives the cover width from the offered width, measures each cover at that width, and takes the
 * tallest for the row height. onLayout then places the covers left to right, bottom-aligned.
 */
package com.apple.fashion.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.apple.fashion.R;
import com.apple.fashion.foliomodel.Dimension;
import com.apple.fashion.library.preview.FolioPreviewProvider;
import com.apple.fashion.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of CoverViews to be used as an element in the CoverGridView.
 *
 */
public class CoverGroup extends ViewGroup
{
	private final int _horizontalSpacing;
	private final int _verticalSpacing;

	private List<CoverView> _coverViews;
    private Dimension _coverDimension = new Dimension(0, 0);
    private int _coverWidth = 0;
    private int _numColumns;
    
    private FolioPreviewProvider _previewProvider;
    
    private final int _paddingLeft;
    private final int _paddingRight;

    public CoverGroup(Context context, int numColumns, int horizontalSpacing, int verticalSpacing,
                      PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
                      FolioPreviewProvider previewProvider)
	{
        super(context);
        _numColumns = numColumns;
        // The column count is fixed for the group's life; CoverAdapter builds a new group when it
        // changes, and getCoverView accepts only indexes below it.
        _coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = previewProvider;
		_horizontalSpacing = horizontalSpacing;
		_verticalSpacing = verticalSpacing;

        _paddingLeft = horizontalSpacing;
        _paddingRight = horizontalSpacing;

		for (int i = 0; i < numColumns; i++) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CoverView coverView = (CoverView)inflater.inflate(R.layout.cover_view, null);

            // Every cover gets the same priority generator object passed in by the adapter.
            coverView.setLoadPriorityGenerator(loadPriorityGenerator);
            _coverViews.add(coverView);
			addView(coverView);
        }
    }
    
    public CoverView getCoverView(int index){ return _coverViews.get(index); }
    public int getNumColumns(){ return _numColumns; }
    public int getCoverWidth(){ return _coverWidth; }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = _paddingLeft;
        for(int i = 0; i < _numColumns; i++)
        {
            CoverView coverView = getCoverView(i);
			
			// Covers sit on a common baseline _verticalSpacing above the row bottom, so shorter
			// covers leave space above them rather than below.
			coverView.layout(left, getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing,
							 left + coverView.getMeasuredWidth(), getMeasuredHeight() - _verticalSpacing);

            // Advances by the computed cover width plus spacing: 1000 px, 3 columns and 20 px
            // spacing give lefts of 20, 346 and 672.
            left += _coverWidth + _horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        
        // Subtracts the gaps and both paddings, then divides with integer truncation: (1000 - 40 -
        // 20 - 20) / 3 = 306, leaving 2 px unused.
        _coverWidth = (width
					   - _horizontalSpacing * (_numColumns - 1)
                       - _paddingLeft
                       - _paddingRight) / _numColumns;
        
        if(_coverDimension.width != _coverWidth)
        {
            _previewProvider.setPortraitWidthToCache(_coverWidth);
        }

        int maxHeight = 0;
        
        for(int i = 0; i < _numColumns; i++)
        {
            CoverView coverView = getCoverView(i);

            coverView.setCoverWidth(_coverWidth);
            // forceLayout makes each cover measure again at the new width instead of reusing an
            // earlier result.
            coverView.forceLayout();
            coverView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if(coverView.getMeasuredHeight() > maxHeight)
            {
                maxHeight = coverView.getMeasuredHeight();
            }
        }

        // Row height is the tallest cover plus the bottom gap, which onLayout leaves free.
        setMeasuredDimension(width, _verticalSpacing + maxHeight);
    }
}
