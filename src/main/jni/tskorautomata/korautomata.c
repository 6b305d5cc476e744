#include <string.h>

#include "korautomata.h"

/* Hangul compatibility jamo: consonants */
#define G	0x3131
#define GG	0x3132
#define N	0x3134
#define D	0x3137
#define DD	0x3138
#define R	0x3139
#define M	0x3141
#define B	0x3142
#define BB	0x3143
#define S	0x3145
#define SS	0x3146
#define NG	0x3147
#define J	0x3148
#define JJ	0x3149
#define CH	0x314A
#define K	0x314B
#define T	0x314C
#define P	0x314D
#define H	0x314E
/* vowels, in jungseong order from 0x314F */
#define A	0x314F
#define AE	0x3150
#define YA	0x3151
#define YAE	0x3152
#define EO	0x3153
#define E	0x3154
#define YEO	0x3155
#define YE	0x3156
#define O	0x3157
#define WA	0x3158
#define WAE	0x3159
#define OE	0x315A
#define YO	0x315B
#define U	0x315C
#define WO	0x315D
#define WE	0x315E
#define WI	0x315F
#define YU	0x3160
#define EU	0x3161
#define UI	0x3162
#define I	0x3163

#define DOT1	0x318D	/* one chunjiin dot, shown as HANGUL LETTER ARAEA */
#define DOT2	0x2025	/* two dots */
#define MIDDOT	0x00B7	/* the dot key's char in the layout strings */
#define HOEK	0xD68D	/* naragul stroke key */
#define SSANG	0xC30D	/* naragul double key */

/* The layout strings of TSKoreanAutomata.layoutKeys; a char's position is its key slot */
static const korchar layoutChars[5][27] = {
	{M, YU, CH, NG, D, R, H, O, YA, EO, A, I, EU, U, AE, E, B, G, N, S, YEO, P, J, T, YO, K, 0},
	{I, MIDDOT, EU, G, N, D, R, M, B, S, NG, J, CH, K, T, P, H, 0},
	{G, N, D, R, M, B, S, NG, J, CH, K, T, P, H, EO, A, I, O, AE, E, U, EU, 0},
	{I, MIDDOT, EU, G, N, D, B, S, J, NG, 0},
	{HOEK, SSANG, G, N, A, R, M, O, S, NG, I, EU, 0},
};

/* Initial (choseong) index of each consonant from 0x3131, -1 for clusters */
static const signed char choIndex[30] = {
	0, 1, -1, 2, -1, -1, 3, 4, 5, -1, -1, -1, -1, -1, -1, -1,
	6, 7, 8, -1, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18
};

/* Final (jongseong) index of each consonant from 0x3131, 0 for those that can't end a syllable */
static const signed char jongIndex[30] = {
	1, 2, 3, 4, 5, 6, 7, 0, 8, 9, 10, 11, 12, 13, 14, 15,
	16, 17, 0, 18, 19, 20, 21, 22, 0, 23, 24, 25, 26, 27
};

/* Triples: first, second, combined */
static const korchar clusters[][3] = {
	{G, S, 0x3133}, {N, J, 0x3135}, {N, H, 0x3136}, {R, G, 0x313A}, {R, M, 0x313B},
	{R, B, 0x313C}, {R, S, 0x313D}, {R, T, 0x313E}, {R, P, 0x313F}, {R, H, 0x3140},
	{B, S, 0x3144}, {0, 0, 0}
};

static const korchar vowelCompounds[][3] = {
	{O, A, WA}, {O, AE, WAE}, {O, I, OE}, {U, EO, WO}, {U, E, WE}, {U, I, WI}, {EU, I, UI},
	{0, 0, 0}
};

/* Chunjiin and 17-key vowel building: last token, stroke, result */
static const korchar strokes[][3] = {
	{I, DOT1, A}, {A, DOT1, YA}, {A, I, AE}, {YA, I, YAE},
	{DOT1, DOT1, DOT2}, {DOT1, I, EO}, {DOT1, EU, O},
	{DOT2, DOT1, DOT1}, {DOT2, I, YEO}, {DOT2, EU, YO},
	{EO, I, E}, {YEO, I, YE},
	{EU, DOT1, U}, {EU, I, UI}, {U, DOT1, YU}, {U, I, WI}, {YU, I, WO}, {WO, I, WE},
	{O, I, OE}, {OE, DOT1, WA}, {WA, I, WAE},
	{0, 0, 0}
};

/* Pairs: from, to */
static const korchar tense[][2] = {
	{G, GG}, {D, DD}, {B, BB}, {S, SS}, {J, JJ}, {AE, YAE}, {E, YE}, {0, 0}
};

static const korchar naragulStroke[][2] = {
	{G, K}, {K, G}, {N, D}, {D, T}, {T, N}, {M, B}, {B, P}, {P, M},
	{S, J}, {J, CH}, {CH, S}, {NG, H}, {H, NG},
	{A, YA}, {YA, A}, {EO, YEO}, {YEO, EO}, {O, YO}, {YO, O}, {U, YU}, {YU, U},
	{AE, YAE}, {YAE, AE}, {E, YE}, {YE, E}, {0, 0}
};

static const korchar naragulDouble[][2] = {
	{G, GG}, {GG, G}, {D, DD}, {DD, D}, {B, BB}, {BB, B}, {S, SS}, {SS, S}, {J, JJ}, {JJ, J},
	{0, 0}
};

static const korchar naragulToggleA[][2] = {
	{A, EO}, {EO, A}, {YA, YEO}, {YEO, YA}, {0, 0}
};

static const korchar naragulToggleO[][2] = {
	{O, U}, {U, O}, {YO, YU}, {YU, YO}, {0, 0}
};

static const korchar naragulAddI[][2] = {
	{A, AE}, {YA, YAE}, {EO, E}, {YEO, YE}, {0, 0}
};

/* Cycles of one key: chunjiin consonants and danmoeum vowels */
static const korchar chunjiinCycles[][4] = {
	{G, K, GG, 0}, {N, R, 0, 0}, {D, T, DD, 0}, {B, P, BB, 0}, {S, H, SS, 0}, {J, CH, JJ, 0},
	{NG, M, 0, 0}, {0, 0, 0, 0}
};

static const korchar danmoeumCycles[][4] = {
	{A, YA, 0, 0}, {EO, YEO, 0, 0}, {O, YO, 0, 0}, {U, YU, 0, 0}, {AE, YAE, 0, 0}, {E, YE, 0, 0},
	{0, 0, 0, 0}
};

static korchar lookup2(const korchar (*table)[2], korchar from)
{
	for (; table[0][0] != 0; table++) {
		if (table[0][0] == from) {
			return table[0][1];
		}
	}
	return 0;
}

static korchar lookup3(const korchar (*table)[3], korchar first, korchar second)
{
	for (; table[0][0] != 0; table++) {
		if (table[0][0] == first && table[0][1] == second) {
			return table[0][2];
		}
	}
	return 0;
}

/* What a chunjiin or 17-key vowel was before its last stroke; 0 for a lone one (one dot that
 * the dot key cycled back to included) */
static korchar unstroke(korchar c)
{
	const korchar (*table)[3] = strokes;
	for (; table[0][0] != 0; table++) {
		if (table[0][2] == c && table[0][1] != c) {
			return table[0][0];
		}
	}
	return 0;
}

static const korchar *lookupCycle(const korchar (*table)[4], korchar first, int *len)
{
	for (; table[0][0] != 0; table++) {
		if (table[0][0] == first) {
			for (*len = 1; *len < 4 && table[0][*len] != 0; (*len)++) {
			}
			return table[0];
		}
	}
	return 0;
}

static int isConsonant(korchar c)
{
	return c >= G && c <= H;
}

static int isVowel(korchar c)
{
	return c >= A && c <= I;
}

static int layoutLength(int layout)
{
	int n = 0;
	while (layoutChars[layout][n] != 0) {
		n++;
	}
	return n;
}

/* ---- rendering the tokens into syllables ---- */

typedef struct {
	korchar ch;
	int start;	/* first token of the unit */
	int full;	/* initial and vowel both present */
} Unit;

typedef struct {
	int open;
	int start;
	korchar cho;
	korchar vowel;
	int vowelTokens;
	korchar jongA, jongB;
	int jongAPos, jongBPos;
} Syllable;

static void flush(Syllable *s, Unit *units, int *nu)
{
	Unit *u;

	if (!s->open) {
		return;
	}

	u = &units[(*nu)++];
	u->start = s->start;
	u->full = s->cho != 0 && s->vowel != 0;

	if (u->full) {
		int jong = 0;
		if (s->jongB != 0) {
			jong = jongIndex[lookup3(clusters, s->jongA, s->jongB) - G];
		} else if (s->jongA != 0) {
			jong = jongIndex[s->jongA - G];
		}
		u->ch = (korchar) (0xAC00 + (choIndex[s->cho - G] * 21 + (s->vowel - A)) * 28 + jong);
	} else {
		u->ch = s->cho != 0 ? s->cho : s->vowel;
	}

	memset(s, 0, sizeof(*s));
}

static void lone(Syllable *s, Unit *units, int *nu, korchar c, int pos)
{
	flush(s, units, nu);
	units[*nu].ch = c;
	units[*nu].start = pos;
	units[*nu].full = 0;
	(*nu)++;
}

static void startConsonant(Syllable *s, Unit *units, int *nu, korchar c, int pos)
{
	flush(s, units, nu);
	if (choIndex[c - G] < 0) {
		lone(s, units, nu, c, pos);
		return;
	}
	s->open = 1;
	s->start = pos;
	s->cho = c;
}

static void startVowel(Syllable *s, Unit *units, int *nu, korchar c, int pos)
{
	flush(s, units, nu);
	s->open = 1;
	s->start = pos;
	s->vowel = c;
	s->vowelTokens = 1;
}

/* The 2-set automata over the token list; returns the number of units */
static int render(const korchar *tokens, int ntokens, Unit *units)
{
	Syllable s;
	int nu = 0;
	int i;

	memset(&s, 0, sizeof(s));

	for (i = 0; i < ntokens; i++) {
		korchar c = tokens[i];

		if (isConsonant(c)) {
			if (!s.open || s.vowel == 0 || s.cho == 0) {
				startConsonant(&s, units, &nu, c, i);
			} else if (s.jongA == 0) {
				if (jongIndex[c - G] > 0) {
					s.jongA = c;
					s.jongAPos = i;
				} else {
					startConsonant(&s, units, &nu, c, i);
				}
			} else if (s.jongB == 0 && lookup3(clusters, s.jongA, c) != 0) {
				s.jongB = c;
				s.jongBPos = i;
			} else {
				startConsonant(&s, units, &nu, c, i);
			}
		} else if (isVowel(c)) {
			if (!s.open) {
				startVowel(&s, units, &nu, c, i);
			} else if (s.vowel == 0) {
				s.vowel = c;
				s.vowelTokens = 1;
			} else if (s.jongA == 0) {
				korchar v = s.vowelTokens == 1 ? lookup3(vowelCompounds, s.vowel, c) : 0;
				if (v != 0) {
					s.vowel = v;
					s.vowelTokens = 2;
				} else {
					startVowel(&s, units, &nu, c, i);
				}
			} else {
				/* The last final consonant moves on to start the next syllable */
				korchar moved;
				int pos;

				if (s.jongB != 0) {
					moved = s.jongB;
					pos = s.jongBPos;
					s.jongB = 0;
				} else {
					moved = s.jongA;
					pos = s.jongAPos;
					s.jongA = 0;
				}

				if (choIndex[moved - G] < 0) {
					if (s.jongA == 0) {
						s.jongA = moved;
					} else {
						s.jongB = moved;
					}
					startVowel(&s, units, &nu, c, i);
				} else {
					startConsonant(&s, units, &nu, moved, pos);
					s.vowel = c;
					s.vowelTokens = 1;
				}
			}
		} else {
			lone(&s, units, &nu, c, i);
		}
	}

	flush(&s, units, &nu);
	return nu;
}

/*
 * Writes the rendered tokens and the old composition length, then drops the tokens of syllables
 * no later key can change. The last unit stays composing, and so does the one before it while
 * the last is not a whole syllable (a lone consonant may still join it as a final, a lone vowel
 * may still combine with its vowel, and a chunjiin dot may still become a vowel that takes its
 * final).
 */
static int emit(KorAutomata *a, korchar *out, int outSize)
{
	Unit units[KOR_MAX_TOKENS];
	int nu = render(a->tokens, a->ntokens, units);
	char digits[12];
	int ndigits = 0;
	int count = a->compLen;
	int keep;
	int i, n = 0;

	do {
		digits[ndigits++] = (char) ('0' + count % 10);
		count /= 10;
	} while (count > 0);

	if (nu + ndigits + 2 > outSize) {
		return -1;
	}

	for (i = 0; i < nu; i++) {
		out[n++] = units[i].ch;
	}
	out[n++] = '\n';
	while (ndigits > 0) {
		out[n++] = (korchar) digits[--ndigits];
	}
	out[n++] = '\n';

	keep = nu - 1;
	if (nu >= 2 && !units[nu - 1].full) {
		keep = nu - 2;
	}

	if (keep > 0) {
		int drop = units[keep].start;
		memmove(a->tokens, a->tokens + drop, (a->ntokens - drop) * sizeof(korchar));
		a->ntokens -= drop;
		a->compLen = nu - keep;
	} else {
		a->compLen = nu;
	}

	return n;
}

/* ---- key presses ---- */

static void clearCycle(KorAutomata *a)
{
	a->cycleKey = 0;
	a->cycleTimed = 0;
	a->cycleIndex = 0;
	a->cycleLen = 0;
}

static void append(KorAutomata *a, korchar c)
{
	if (a->ntokens < KOR_MAX_TOKENS) {
		a->tokens[a->ntokens++] = c;
	}
}

static korchar lastToken(const KorAutomata *a)
{
	return a->ntokens > 0 ? a->tokens[a->ntokens - 1] : 0;
}

/* Replaces the last token through the table; returns whether it did */
static int modifyLast(KorAutomata *a, const korchar (*table)[2])
{
	korchar to = a->ntokens > 0 ? lookup2(table, lastToken(a)) : 0;
	if (to != 0) {
		a->tokens[a->ntokens - 1] = to;
		return 1;
	}
	return 0;
}

/* A repeated press of the same key steps the last token through the list */
static void pressCycle(KorAutomata *a, int keyCode, const korchar *list, int len, int timed)
{
	if (a->cycleKey == keyCode && a->ntokens > 0) {
		a->cycleIndex = (a->cycleIndex + 1) % a->cycleLen;
		a->tokens[a->ntokens - 1] = a->cycle[a->cycleIndex];
		return;
	}

	clearCycle(a);
	append(a, list[0]);

	if (len > 1) {
		if (len > KOR_MAX_CHARS) {
			len = KOR_MAX_CHARS;
		}
		memcpy(a->cycle, list, len * sizeof(korchar));
		a->cycleLen = len;
		a->cycleKey = keyCode;
		a->cycleTimed = timed;
	}
}

static void pressStroke(KorAutomata *a, korchar stroke)
{
	korchar r = lookup3(strokes, lastToken(a), stroke);
	clearCycle(a);
	if (r != 0) {
		a->tokens[a->ntokens - 1] = r;
	} else {
		append(a, stroke);
	}
}

static void pressJamo(KorAutomata *a, int keyCode, korchar ch, int shift)
{
	const korchar *list;
	korchar t;
	int len;

	if ((a->layout == KOR_LAYOUT_17 || a->layout == KOR_LAYOUT_CHUNJIIN)
			&& (ch == I || ch == MIDDOT || ch == EU)) {
		pressStroke(a, ch == MIDDOT ? DOT1 : ch);
		return;
	}

	if (a->layout == KOR_LAYOUT_NARAGUL) {
		if (ch == HOEK) {
			clearCycle(a);
			modifyLast(a, naragulStroke);
			return;
		} else if (ch == SSANG) {
			clearCycle(a);
			modifyLast(a, naragulDouble);
			return;
		} else if (ch == A || ch == O || ch == I) {
			clearCycle(a);
			if (!modifyLast(a, ch == A ? naragulToggleA : ch == O ? naragulToggleO : naragulAddI)) {
				append(a, ch);
			}
			return;
		}
	}

	if (a->layout == KOR_LAYOUT_CHUNJIIN) {
		list = lookupCycle(chunjiinCycles, ch, &len);
		if (list != 0) {
			pressCycle(a, keyCode, list, len, 1);
			return;
		}
	}

	t = lookup2(tense, ch);

	if (shift && t != 0) {
		clearCycle(a);
		append(a, t);
		return;
	}

	if (a->layout == KOR_LAYOUT_DANMOEUM) {
		list = lookupCycle(danmoeumCycles, ch, &len);
		if (list != 0) {
			pressCycle(a, keyCode, list, len, 0);
			return;
		}
	}

	if (a->multitapSetting && t != 0) {
		korchar pair[2];
		pair[0] = ch;
		pair[1] = t;
		pressCycle(a, keyCode, pair, 2, 1);
		return;
	}

	clearCycle(a);
	append(a, ch);
}

static int findSlot(const KorAutomata *a, int keyCode)
{
	int i;
	for (i = 0; i < a->nkeys; i++) {
		if (a->keys[i] == keyCode && keyCode != 0) {
			return i;
		}
	}
	return -1;
}

static const KorMultitap *findMultitap(const KorAutomata *a, int keyCode)
{
	int i;
	for (i = 0; i < a->nmultitaps; i++) {
		if (a->multitaps[i].keyCode == keyCode) {
			return &a->multitaps[i];
		}
	}
	return 0;
}

/* Applies a key to the tokens; -1 when the key is not handled */
static int press(KorAutomata *a, int keyCode, int shift)
{
	const KorMultitap *mt;
	int slot;

	if (keyCode == KOR_KEYCODE_DEL) {
		korchar prev = a->layout == KOR_LAYOUT_17 || a->layout == KOR_LAYOUT_CHUNJIIN
				? unstroke(lastToken(a)) : 0;
		if (a->ntokens == 0) {
			return -1;
		}
		if (prev != 0) {
			a->tokens[a->ntokens - 1] = prev;
		} else {
			a->ntokens--;
		}
		clearCycle(a);
		return 0;
	}

	slot = findSlot(a, keyCode);
	if (slot >= 0) {
		pressJamo(a, keyCode, layoutChars[a->layout][slot], shift);
		return 0;
	}

	mt = findMultitap(a, keyCode);
	if (mt != 0 && mt->count > 0) {
		pressCycle(a, keyCode, mt->chars, mt->count, 1);
		return 0;
	}

	return -1;
}

/* ---- the API ---- */

void kor_init(KorAutomata *a)
{
	a->ntokens = 0;
	a->compLen = 0;
	clearCycle(a);
}

void kor_set_info(KorAutomata *a, int layout, const int *keys, int count, int multitap)
{
	int i, n;

	a->layout = (layout >= 0 && layout <= KOR_LAYOUT_NARAGUL) ? layout : KOR_LAYOUT_QWERTY;
	a->multitapSetting = multitap;

	/* keys holds one code per layout char, then shift, backspace, space and enter */
	n = layoutLength(a->layout);
	if (count < n) {
		n = count;
	}
	memset(a->keys, 0, sizeof(a->keys));
	for (i = 0; i < n; i++) {
		a->keys[i] = keys[i];
	}
	a->nkeys = n;
	a->nmultitaps = 0;

	kor_init(a);
}

void kor_add_multitap(KorAutomata *a, int keyCode, const korchar *chars, int count)
{
	KorMultitap *mt = (KorMultitap *) findMultitap(a, keyCode);

	if (mt == 0) {
		if (a->nmultitaps >= KOR_MAX_MULTITAPS) {
			return;
		}
		mt = &a->multitaps[a->nmultitaps++];
	}

	if (count > KOR_MAX_CHARS) {
		count = KOR_MAX_CHARS;
	}
	mt->keyCode = keyCode;
	memcpy(mt->chars, chars, count * sizeof(korchar));
	mt->count = count;
}

void kor_timer_expired(KorAutomata *a)
{
	if (a->cycleTimed) {
		clearCycle(a);
	}
}

int kor_multitap_running(const KorAutomata *a)
{
	return a->cycleKey != 0 && a->cycleTimed;
}

int kor_can_handle(const KorAutomata *a, int keyCode)
{
	if (keyCode == KOR_KEYCODE_DEL) {
		return a->ntokens > 0;
	}
	return findSlot(a, keyCode) >= 0 || findMultitap(a, keyCode) != 0;
}

int kor_handle_key(KorAutomata *a, int keyCode, int shift, korchar *out, int outSize)
{
	if (press(a, keyCode, shift) < 0) {
		return -1;
	}
	return emit(a, out, outSize);
}

int kor_add_char(KorAutomata *a, korchar ch, int shift, korchar *out, int outSize)
{
	korchar t;

	if (!isConsonant(ch) && !isVowel(ch)) {
		return -1;
	}

	t = lookup2(tense, ch);
	clearCycle(a);
	append(a, shift && t != 0 ? t : ch);
	return emit(a, out, outSize);
}

int kor_bubble(const KorAutomata *a, int keyCode, int shift, korchar *out, int outSize)
{
	KorAutomata copy;
	int slot;

	if (keyCode == KOR_KEYCODE_DEL || outSize < 1) {
		return -1;
	}

	copy = *a;
	if (press(&copy, keyCode, shift) < 0) {
		return -1;
	}

	if (copy.ntokens > 0 && (copy.ntokens != a->ntokens
			|| memcmp(copy.tokens, a->tokens, a->ntokens * sizeof(korchar)) != 0)) {
		out[0] = copy.tokens[copy.ntokens - 1];
		return 1;
	}

	/* The key changed nothing (a naragul stroke or double key with nothing to change) */
	slot = findSlot(a, keyCode);
	if (slot < 0) {
		return -1;
	}
	out[0] = layoutChars[a->layout][slot];
	return 1;
}

int kor_composition_length(const KorAutomata *a)
{
	return a->compLen;
}

korchar kor_last_char(const KorAutomata *a)
{
	Unit units[KOR_MAX_TOKENS];
	int nu = render(a->tokens, a->ntokens, units);
	return nu > 0 ? units[nu - 1].ch : 0;
}
